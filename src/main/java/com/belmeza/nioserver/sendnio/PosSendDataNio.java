/*
 * Sends a one-off payment confirmation for a POS tag to the server. sendConfirmDataToNioServer
 * builds a PosDataMessage carrying the flag. sendMessageToNioServer serializes it through Util and
 * writes it over a new connection that closes as soon as the write returns. No connection or state
 * is kept between calls.
 */
package com.belmeza.nioserver.sendnio;

import com.belmeza.nioserver.SettingsNioServer;
import com.belmeza.nioserver.Util;
import com.belmeza.nioserver.message.PosDataMessage;
import com.belmeza.nioserver.packet.PosPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PosSendDataNio {

    private static InetSocketAddress addr = null;
    private static SocketChannel socketChannel = null;
    String error = "";

    /**
     * Built from the settings on each call, so changes to the static IP or port apply to the next
     * message.
     */
    private InetSocketAddress getNioServerAddr() {
        return new InetSocketAddress(SettingsNioServer.NIO_SERVER_IP, SettingsNioServer.NIO_SERVER_PORT);
   }

   // Opens a fresh channel per message; returns the number of bytes written, or -1 on failure
   private int sendMessageToNioServer(PosPacket data) {
       // SocketChannel.open with an address connects in blocking mode, and try-with-resources
       // closes the channel whether or not the write succeeds.
       try (SocketChannel sockChannel = SocketChannel.open(getNioServerAddr())) {
           ByteBuffer buf = ByteBuffer.wrap(Util.serializeObject(data));
           return sockChannel.write(buf);
       } catch (IOException e) {
           System.err.println("PosSendDataNio Could not connect to Store Socket Server error:" + e);
       }
       return -1;
   }


    /**
     * Passes on the byte count, or -1 when connecting, serializing or writing threw an
     * IOException.
     */
    public int sendConfirmDataToNioServer(String posTagId, boolean confirmCustomer) {
        System.out.println("PosSendDataNio call sendConfirmDataToNioServer posTagId = [" + posTagId + "], confirmCustomer = ["+confirmCustomer+"]");
        PosDataMessage msg = new PosDataMessage(posTagId);
        msg.setConfirmCustomerPay(confirmCustomer);
        return sendMessageToNioServer(msg);

    }
}
