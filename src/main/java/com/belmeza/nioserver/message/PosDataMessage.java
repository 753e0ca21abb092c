/*
 * Confirmation packet, tagged POS_CONFIRM_DATA, carrying whether the customer's payment was
 * confirmed. PosSendDataNio builds and sends it, and PosReceiveDataNio casts received packets to
 * it to read that flag.
 */
package com.belmeza.nioserver.message;

import com.belmeza.nioserver.packet.BasePacket;
import com.belmeza.nioserver.packet.PosPacket;

public class PosDataMessage extends PosPacket {
	private static final long serialVersionUID = 367394951010526137L;
	private String aa;


	private boolean confirmCustomerPay;

	public PosDataMessage(String posTagId) {
		super(posTagId);
		pktType = BasePacket.PacketType.POS_CONFIRM_DATA;
	}

	@Override
	public String toString() {
		// Unlike PosPacket.toString, this omits the tag id.
		return "PosDataMessage {" + "confirmCustomerPay=" + confirmCustomerPay + ", pktType=" + pktType + '}';
	}

	public boolean getConfirmCustomerPay() {
		return confirmCustomerPay;
	}

	public void setConfirmCustomerPay(boolean confirmCustomerPay) {
		this.confirmCustomerPay = confirmCustomerPay;
	}
}
