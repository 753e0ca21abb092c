/*
 * Base for packets tied to one point-of-sale tag id. Subclasses set pktType in their constructors,
 * and clone narrows the copy's type to PosPacket.
 */
package com.belmeza.nioserver.packet;

public class PosPacket extends BasePacket {

	private String	posTagId;
	public PosPacket(String posTagId) {
		this.posTagId = posTagId;
	}

	@Override
	public PosPacket clone() throws CloneNotSupportedException {
		return (PosPacket)super.clone();
	}

	@Override
	public String toString() {
		return "PosPacket posTagId:" + posTagId;
	}

	public String getPosTagId() {
		return posTagId;
	}

	public void setPosTagId(String posTagId) {
		this.posTagId = posTagId;
	}
}
