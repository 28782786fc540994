/*
 * Base for device commands: holds a code and a subcode byte; each subclass turns them into wire
 * bytes through encode and makes duplicates through copy, which clone returns.
 */
package com.bbpos.simplyprint;

abstract class Command {
	private byte code;
	private byte subCode;
	
	protected Command(byte code, byte subCode) {
		this.code = code;
		this.subCode = subCode;
	}
	
	protected byte getCode() {
		return code;
	}
	
	protected byte getSubCode() {
		return subCode;
	}
	
	protected void setSubCode(byte subCode) {
		this.subCode = subCode;
	}
	
	protected abstract byte[] encode();
	
	protected abstract Command copy();
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	protected static final byte[] emptyBytes = {};
}
