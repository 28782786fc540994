/*
 * Command carrying a payload, encoded by ControllerRef.buildFrame; copy passes the same data array
 * to the new instance instead of duplicating it.
 */
package com.bbpos.simplyprint;

class DataCommand extends Command {
	private byte[] data;
	
	protected DataCommand(byte code, byte[] data) {
		super(code, (byte) 0);
		this.data = data;
	}
	
	protected DataCommand(byte code, byte subcode, byte[] data) {
		super(code, subcode);
		this.data = data;
	}
	
	protected byte[] getData() {
		return data;
	}
	
	@Override
	protected byte[] encode() {
		return ControllerRef.buildFrame(getCode(), getSubCode(), data);
	}
	
	@Override
	protected Command copy() {
		return new DataCommand(getCode(), getSubCode(), data);
	}
	
	@Override
	public boolean equals(Object d) {
		if (d instanceof DataCommand) {
			if (((DataCommand) d).getCode() == getCode()) {
				if (((DataCommand) d).data == null && data == null) {
					return true;
				}
				
				try {
					if (((DataCommand) d).data.length == data.length) {
						for (int i = 0; i < data.length; i++) {
							if (((DataCommand) d).data[i] != data[i]) {
								return false;
							}
						}
						
						return true;
					}
				} catch (Exception e) {
				}
			}
		}
		
		return false;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	protected static final byte[] emptyBytes2 = {};
}
