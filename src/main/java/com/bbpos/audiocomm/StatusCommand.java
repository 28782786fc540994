package com.bbpos.audiocomm;

/**
 * Represents a status command.
 */
final class StatusCommand extends Command {

    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };
    final static byte[] ackKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Constructor for the StatusCommand class.
     *
     * @param cmd the command
     * @param status the status of the command result
     */
    StatusCommand(byte cmd, byte status) {
        // The status byte is stored as the sub-command, so getSubCmd returns the status.
        super(cmd, status);
    }

    /**
     * Converts the StatusCommand object to byte array.
     */
    @Override
    byte[] toBytes() {
        // Serialized as just the command and status bytes.
        return ByteUtil.toBytes(getCmd(), getSubCmd());
    }

    /**
     * Copies the StatusCommand object.
     */
    @Override
    protected Command copy() {
        return new StatusCommand(getCmd(), getSubCmd());
    }

    /**
     * Gets the copy of StatusCommand object.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
