/*
 * Keeps one long-lived connection from a POS to the server and reports confirmation messages
 * pushed back over it. run calls tryConnectToNioServer, which loops over initConnect and
 * sendRegisterPacket: initConnect opens a blocking connection, makes it non-blocking and registers
 * it for reads on one reused selector, and sendRegisterPacket then sends a PosRegister naming this
 * tag. run then waits on select and passes readable keys to read, which decodes the buffered bytes
 * and calls the listener. On end of stream, read closes the channel and reconnects on the same
 * thread.
 */
package com.belmeza.nioserver.receive;

import com.belmeza.nioserver.SettingsNioServer;
import com.belmeza.nioserver.Util;
import com.belmeza.nioserver.message.PosDataMessage;
import com.belmeza.nioserver.packet.PosPacket;
import com.belmeza.nioserver.register.PosRegister;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

public class PosReceiveDataNio implements Runnable {

	private SocketChannel socketChannel;
	private Selector socketSelector;
	/**
	 * Holds bytes across reads until they decode into a whole packet; read swaps in a larger
	 * buffer when a partial packet fills it.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(SettingsNioServer.MAX_BUFFER_SIZE);
	/**
	 * Counts failed connect attempts since the last success; it scales both the retry sleep and
	 * the connect timeout.
	 */
	private int retryCnt = 0;
	private static final int MAX_RETRY_CNT = 100;
	private String posTagId;

	public PosReceiveDataNio(String posTagId) {
		this.posTagId = posTagId;
	}

	String error = "";
	ResponseListener responseListener;
	@Override
	public void run() {
		tryConnectToNioServer(); // Connect giua thang POS + server
		// initConnect leaves socketChannel null when an attempt fails, so a reconnect that gives
		// up ends this loop and the thread.
		while (socketChannel != null) { // null once every retry to connect has failed
			try {
				System.out.println("PosReceiveDataNio socketSelector.select();");
				socketSelector.select();
				Iterator<SelectionKey> selectedKeys = socketSelector.selectedKeys().iterator();
				System.out.println("PosReceiveDataNio socketSelector.selectedKeys().iterator();");
				while (selectedKeys.hasNext()) {
					SelectionKey key = selectedKeys.next();
					System.out.println("PosReceiveDataNio selectedKeys.hasNext() key:" + key.toString());
					if (key.isReadable()) {
						System.out.println("PosReceiveDataNio read data....");
						read(key);
					} else if (key.isWritable()) {
						System.out.println("PosReceiveDataNio writable....");
					} else {
						System.out.println("PosReceiveDataNio other....");
					}
					// Selected keys stay in the set until removed, so without this the same key
					// would be handled again after the next select.
					selectedKeys.remove();
				}
			} catch (IOException e) {
				System.err.println("PosReceiveDataNio catch IOException error: " + e);
			}
		}
	}

	/**
	 * onSucces receives the confirm flag of each decoded message; onFailed is called when bytes
	 * were read but decoded to nothing.
	 */
	public interface ResponseListener {
		void onSucces(boolean confirmCustomerPay);
		void onFailed(String message);
	}

	private boolean tryConnectToNioServer() {
		try {
			do {
				// sendRegisterPacket returns -1 both when initConnect produced no channel and when
				// the write failed.
				if (sendRegisterPacket(initConnect()) != -1) {
					System.out.println("PosReceiveDataNio Success tryConnectToNioServer");
					retryCnt = 0;
					return true;
				}

				System.out.println(String.format("PosReceiveDataNio tryConnectToNioServer retry (%d)....", retryCnt));
				retryCnt++;
				// After the first failure retryCnt is 1, so the sleep is 5000 ms; after the second
				// it is 10000 ms. Attempts run at counts 0 through 100, which makes 101 in all.
				// The counter is reset only on success.
				Thread.sleep(retryCnt * SettingsNioServer.DEFAULT_TIMEOUT ); // sleep 5 , 10 , 15... seconds
			} while (retryCnt <= MAX_RETRY_CNT);
		} catch (InterruptedException e) {
			System.err.println("PosReceiveDataNio error:" + e);
		}
		return false;
	}

	/**
	 * Returns 0 once the register packet is written, and -1 for a null channel or an IO error. On
	 * an IO error the channel is closed first.
	 */
	private int sendRegisterPacket(SocketChannel channel) {
		if (channel == null) {
			System.err.println("PosReceiveDataNio sendRegisterPacket channel is null...");
			return -1;
		}

		System.out.println("PosReceiveDataNio Register posTagId = " + posTagId);
		PosRegister pkt = new PosRegister(posTagId);
		try {
			// Convert the current packet to a byte array
			ByteBuffer buf = ByteBuffer.wrap(Util.serializeObject(pkt));

			// Write the data to the channel
			if (channel.write(buf) == -1) {
				System.err.println("PosReceiveDataNio sendRegisterPacket failed to write.. channel.write(buf) == -1");
			}
		} catch (IOException e) {
			System.out.println("PosReceiveDataNio sendRegisterPacket error:" + e);
			try {
				channel.close();
			} catch (IOException e1) {
				System.err.println("PosReceiveDataNio catch IOException error: " + e1);
			}
			return -1;
		}

		System.out.println("PosReceiveDataNio sendRegisterPacket sent register packet...");
		return 0;
	}

	private SocketChannel initConnect() {
		System.out.println(String.format("PosReceiveDataNio remote's ip : %s, remote's port:%d", SettingsNioServer.NIO_SERVER_IP, SettingsNioServer.NIO_SERVER_PORT));
		// Cleared first, so any failure below leaves null, which run's loop treats as the signal
		// to stop.
		socketChannel = null;

		try {
			// Created once and reused across reconnects; read cancels the old channel's key before
			// reconnecting.
			if (socketSelector == null) {
				socketSelector = Selector.open();
			}
			InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(SettingsNioServer.NIO_SERVER_IP), SettingsNioServer.NIO_SERVER_PORT);

			socketChannel = SocketChannel.open();

			int timeout = SettingsNioServer.DEFAULT_TIMEOUT;
			// Grows with the retry count: counts 0 and 1 give 5000 ms, and count 3 gives 10000 ms.
			if (retryCnt > 1) {
				timeout = (retryCnt-1) * SettingsNioServer.DEFAULT_TIMEOUT;
			}

			// The socket adaptor only allows a timed connect in blocking mode, and a selector only
			// accepts non-blocking channels, so these three steps must stay in this order.
			socketChannel.socket().connect(addr, timeout); // Connect
			socketChannel.configureBlocking(false);
			socketChannel.register(socketSelector, SelectionKey.OP_READ);
		} catch (ConnectException e) {
			System.err.println("PosReceiveDataNio error could connect to the server error" + e);
			socketChannel = null;
			return null;
		} catch (IOException e) {
			System.err.println("PosReceiveDataNio error could connect to the server IOException " + e);
			socketChannel = null;
			return null;
		}

		System.out.println("PosReceiveDataNio established successful...");
		return socketChannel;
	}

	private String read(SelectionKey key){
		System.out.println("PosReceiveDataNio into read data key = " + key);
		SocketChannel channel = (SocketChannel) key.channel();
		int len = -1;

		try {
			// An IOException here leaves len at -1, so a forced close takes the same reconnect
			// path as an orderly one.
			len = channel.read(buffer);
		} catch (IOException e) {
			System.err.println("PosReceiveDataNio server closed forcibly.. " + e);
		}

		if (len == -1) { // peer has shut the connection, orderly or forcibly --> reconnect
			System.out.println("PosReceiveDataNio server shutdown and try to reconnect....");
			buffer.clear();
			key.cancel();
			try {
				channel.close();
			} catch (IOException e1) {
				System.err.println("PosReceiveDataNio catch IOException error: " + e1);
			}
			// The reconnect runs on the selector thread itself. wakeup makes the next select
			// return at once instead of waiting.
			if (tryConnectToNioServer()) {
				socketSelector.wakeup();
			}
			return null;
		}

		// flip exposes the bytes gathered so far, from 0 to limit; they are copied out, and the
		// buffer is cleared for the next read.
		buffer.flip();
		byte[] data = Arrays.copyOf(buffer.array(), buffer.limit());
		buffer.clear();

		PosPacket receiveData = null;
		try {
			receiveData = (PosPacket) Util.deserializeObject(data);
		} catch (EOFException e) { // the rest of the message has not come yet: keep what has
			// Say an 8192-byte buffer fills completely with an unfinished object: a 16384-byte
			// buffer replaces it and the 8192 bytes are put back. Either way the partial bytes are
			// restored, and the next read appends to them.
			if (data.length == buffer.capacity()) {
				buffer = ByteBuffer.allocate(data.length * 2);
			}
			buffer.put(data);
			return null;
		} catch (IOException e) {
			System.err.println("PosReceiveDataNio catch IOException error: " + e);
			return null;
		} catch (Exception e) {
			System.err.println("PosReceiveDataNio catch Exception error: " + e);
			return null;
		}
		System.out.println("PosReceiveDataNio received from server...");
		if (receiveData != null) {
			if (responseListener != null) {
				// The confirm flag is read by casting the decoded packet to PosDataMessage.
				responseListener.onSucces(((PosDataMessage) receiveData).getConfirmCustomerPay());
			}
			System.out.println(String.format("PosReceiveDataNio data [%s] (%d) received data - %s ",
					Thread.currentThread().getName(), len, receiveData.toString()));
		} else {
			if (responseListener != null) {
				responseListener.onFailed("Error chua biet dau, muon biet tu tim  " + error);
			}
		}
		// The returned text, or null when nothing was decoded, is ignored by run.
		return receiveData != null ? receiveData.toString() : null;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}
}
