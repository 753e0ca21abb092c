/*
 * First packet a POS sends after connecting, from PosReceiveDataNio.sendRegisterPacket; it is
 * typed POS_REGISTER and names the POS tag. Its toString returns only that tag id.
 */
package com.belmeza.nioserver.register;

import com.belmeza.nioserver.packet.BasePacket;
import com.belmeza.nioserver.packet.PosPacket;

public class PosRegister extends PosPacket {
	private static final long serialVersionUID = 6265423944609054765L;
	public PosRegister(String posTagId) {
		super(posTagId);
		pktType = BasePacket.PacketType.POS_REGISTER;
	}

	@Override
	public PosRegister clone() throws CloneNotSupportedException {
		return (PosRegister)super.clone();
	}

	@Override
	public String toString() {
		return getPosTagId();
	}
}
