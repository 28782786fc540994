/*
 * Command with no payload, encoded by ControllerRef.buildShortFrame from just its code and
 * subcode; copy and clone return a new instance with both values.
 */
package com.bbpos.simplyprint;

class StatusCommand extends Command {
	protected StatusCommand(byte code, byte subCode) {
		super(code, subCode);
	}
	
	@Override
	protected byte[] encode() {
		return ControllerRef.buildShortFrame(getCode(), getSubCode());
	}
	
	@Override
	protected Command copy() {
		return new StatusCommand(getCode(), getSubCode());
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	protected static final byte[] emptyBytes3 = {};
}
