/*
 * Serializable, cloneable base for the packets, holding a protected tag naming one of two packet
 * kinds.
 */
package com.belmeza.nioserver.packet;

import java.io.Serializable;

public class BasePacket implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public enum PacketType {
		POS_REGISTER,
		POS_CONFIRM_DATA
	}

	protected PacketType pktType;
}
