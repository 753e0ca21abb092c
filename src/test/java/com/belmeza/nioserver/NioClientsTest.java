/*
 * Runs the receiver and sender clients against a local ServerSocketChannel. In the first test the
 * receiver runs on its own thread and must do four things: register with its tag, pass parsed
 * messages to its listener, report unreadable bytes as onFailed, and register again after the
 * server closes or resets the connection. In the second test the sender's returned count must
 * match every byte the server reads, and the sender must give -1 once nothing is listening. Both
 * tests work through the static SettingsNioServer fields that listen() sets.
 */
package com.belmeza.nioserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belmeza.nioserver.message.PosDataMessage;
import com.belmeza.nioserver.receive.PosReceiveDataNio;
import com.belmeza.nioserver.register.PosRegister;
import com.belmeza.nioserver.sendnio.PosSendDataNio;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class NioClientsTest {

	/**
	 * Port 0 lets the OS pick a free port, and the static settings are then pointed at it so the
	 * clients under test connect here.
	 */
	private static ServerSocketChannel listen() throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		SettingsNioServer.NIO_SERVER_IP = "127.0.0.1";
		SettingsNioServer.NIO_SERVER_PORT = server.socket().getLocalPort();
		return server;
	}

	/**
	 * Expects the whole register packet in one read; copying len bytes drops the buffer's unused
	 * tail before deserializing.
	 */
	private static String readRegisteredTag(SocketChannel pos) throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(SettingsNioServer.MAX_BUFFER_SIZE);
		int len = pos.read(buf);
		return ((PosRegister) Util.deserializeObject(Arrays.copyOf(buf.array(), len))).getPosTagId();
	}

	@Test
	void receiverRegistersHandsOnMessagesAndRegistersAgainWhenServerClosesOrResets() throws Exception {
		BlockingQueue<String> calls = new LinkedBlockingQueue<>();
		try (ServerSocketChannel server = listen()) {
			PosReceiveDataNio receiver = new PosReceiveDataNio("POS-T");
			receiver.setResponseListener(new PosReceiveDataNio.ResponseListener() {
				public void onSucces(boolean confirmCustomerPay) { calls.add("onSucces " + confirmCustomerPay); }
				public void onFailed(String message) { calls.add("onFailed"); }
			});
			// Daemon, so the receiver's run loop, which the test never stops, cannot keep the JVM
			// alive.
			Thread thread = new Thread(receiver);
			thread.setDaemon(true);
			thread.start();

			try (SocketChannel pos = server.accept()) {
				assertEquals("POS-T", readRegisteredTag(pos));
				PosDataMessage msg = new PosDataMessage("POS-T");
				msg.setConfirmCustomerPay(true);
				pos.write(ByteBuffer.wrap(Util.serializeObject(msg)));
				// poll waits up to 10 seconds and gives null on timeout, which fails the
				// assertion.
				assertEquals("onSucces true", calls.poll(10, TimeUnit.SECONDS));
				pos.write(ByteBuffer.wrap("no packet".getBytes()));
				assertEquals("onFailed", calls.poll(10, TimeUnit.SECONDS));
				// The tag is 5 × 2000 = 10000 characters long.
				PosDataMessage large = new PosDataMessage("POS-T".repeat(2000)); // larger than the receive buffer
				large.setConfirmCustomerPay(true);
				pos.write(ByteBuffer.wrap(Util.serializeObject(large)));
				assertEquals("onSucces true", calls.poll(10, TimeUnit.SECONDS));
			}
			// Closing the first connection must make the receiver connect and send its register
			// packet again.
			try (SocketChannel again = server.accept()) {
				assertEquals("POS-T", readRegisteredTag(again));
				again.socket().setSoLinger(true, 0); // the close resets the connection
			}
			// After the reset, the receiver must register a third time.
			try (SocketChannel third = server.accept()) {
				assertEquals("POS-T", readRegisteredTag(third));
			}
		}
	}

	@Test
	void sendWritesConfirmMessageOrGivesMinusOneWhenNoServer() throws Exception {
		int written;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (ServerSocketChannel server = listen()) {
			written = new PosSendDataNio().sendConfirmDataToNioServer("POS-T", false);
			try (SocketChannel conn = server.accept()) {
				ByteBuffer buf = ByteBuffer.allocate(SettingsNioServer.MAX_BUFFER_SIZE);
				// Reads until -1, which comes once the sender closes its side; clear() rewinds the
				// buffer for each read.
				for (int len; (len = conn.read(buf.clear())) != -1; ) {
					received.write(buf.array(), 0, len);
				}
			}
		}
		assertEquals(received.size(), written);
		PosDataMessage msg = (PosDataMessage) Util.deserializeObject(received.toByteArray());
		assertEquals("POS-T", msg.getPosTagId());
		assertFalse(msg.getConfirmCustomerPay());

		// The server channel is already closed here, so the connection fails and the sender must
		// return -1.
		assertEquals(-1, new PosSendDataNio().sendConfirmDataToNioServer("POS-T", false));
	}
}
