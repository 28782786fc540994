package com.bbpos.audiocomm;

/**
 * A data command: the command, a sub-command (1 marks a resend) and its data.
 */
final class DataCommand extends Command {
    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };

    private byte[] data;

    DataCommand(byte cmd, byte[] data) {
        this(cmd, (byte) 0, data);
    }

    DataCommand(byte cmd, byte subCmd, byte[] data) {
        super(cmd, subCmd);
        this.data = data;
    }

    byte[] getData() {
        return data;
    }

    int getLength() {
        return data == null ? 0 : data.length;
    }

    /**
     * The audio of the frame: command, sub-command, the data length in two bytes, the data and
     * the check byte over all of them.
     */
    @Override
    byte[] toBytes() {
        int length = getLength();
        byte[] frame = new byte[length + 5];
        frame[0] = getCmd();
        frame[1] = getSubCmd();
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, frame, 4, length);
        }
        byte[] checked = new byte[length + 4];
        System.arraycopy(frame, 0, checked, 0, checked.length);
        frame[length + 4] = Crc.cal(checked);
        return ByteUtil.modulate(frame);
    }

    @Override
    protected Command copy() {
        return new DataCommand(getCmd(), getSubCmd(), data);
    }
}
