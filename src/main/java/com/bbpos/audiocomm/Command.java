package com.bbpos.audiocomm;

/**
 * The base class for commands.
 */
abstract class Command {
    private byte cmd;
    private byte subCmd;

    final static byte[] sessionKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    final static byte[] checkKey = new byte[] { 0, 0, 0, 0 };

    /**
     * Constructor for the base Command class.
     *
     * @param cmd command
     * @param subCmd sub-command
     */
    Command(byte cmd, byte subCmd) {
        this.cmd = cmd;
        this.subCmd = subCmd;
    }

    /**
     * Gets the command.
     *
     * @return the command
     */
    byte getCmd() {
        return cmd;
    }

    /**
     * Gets the sub-command.
     *
     * @return the sub-command
     */
    byte getSubCmd() {
        return subCmd;
    }

    /**
     * Sets the sub-command specified.
     *
     * @param subCmd the sub-command to set to
     */
    void setSubCmd(byte subCmd) {
        this.subCmd = subCmd;
    }

    /**
     * Copies the command.
     */
    protected abstract Command copy();

    /**
     * Gets the command in byte form.
     */
    abstract byte[] toBytes();

    /**
     * Gets the copy of the command.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
