// Stand-in for the store socket server, which is not part of this project: it only routes packets between
// the library's clients. Run: java -cp target/classes stubs/StoreSocketServer.java [port]
import com.belmeza.nioserver.SettingsNioServer;
import com.belmeza.nioserver.Util;
import com.belmeza.nioserver.message.PosDataMessage;
import com.belmeza.nioserver.packet.BasePacket;
import com.belmeza.nioserver.register.PosRegister;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

public class StoreSocketServer {
	private static final Map<String, SocketChannel> registeredPos = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : SettingsNioServer.NIO_SERVER_PORT;
		Selector selector = Selector.open();
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("127.0.0.1", port));
		server.configureBlocking(false);
		server.register(selector, SelectionKey.OP_ACCEPT);
		System.out.println("StoreSocketServer listening on 127.0.0.1:" + port);
		ByteBuffer buffer = ByteBuffer.allocate(SettingsNioServer.MAX_BUFFER_SIZE);

		while (true) {
			selector.select();
			for (SelectionKey key : selector.selectedKeys()) {
				if (key.isAcceptable()) {
					SocketChannel channel = server.accept();
					channel.configureBlocking(false);
					channel.register(selector, SelectionKey.OP_READ, new ByteArrayOutputStream());
				} else if (key.isReadable()) {
					SocketChannel channel = (SocketChannel) key.channel();
					buffer.clear();
					int len;
					try {
						len = channel.read(buffer);
					} catch (IOException e) {
						len = -1;
					}
					if (len == -1) {
						key.cancel();
						channel.close();
						registeredPos.values().remove(channel);
					} else if (len > 0) {
						ByteArrayOutputStream pending = (ByteArrayOutputStream) key.attachment();
						pending.write(buffer.array(), 0, len);
						try {
							handle(channel, Util.deserializeObject(pending.toByteArray()));
							pending.reset();
						} catch (EOFException e) {
							// the rest of the packet has not come yet
						}
					}
				}
			}
			selector.selectedKeys().clear();
		}
	}

	private static void handle(SocketChannel channel, BasePacket packet) throws IOException {
		if (packet instanceof PosRegister) {
			String posTagId = ((PosRegister) packet).getPosTagId();
			registeredPos.put(posTagId, channel);
			System.out.println("StoreSocketServer registered POS " + posTagId);
		} else if (packet instanceof PosDataMessage) {
			PosDataMessage msg = (PosDataMessage) packet;
			SocketChannel pos = registeredPos.get(msg.getPosTagId());
			if (pos == null) {
				System.out.println("StoreSocketServer no POS registered as " + msg.getPosTagId() + ", dropped " + msg);
				return;
			}
			ByteBuffer buf = ByteBuffer.wrap(Util.serializeObject(msg));
			try {
				while (buf.hasRemaining()) {
					pos.write(buf);
				}
				System.out.println("StoreSocketServer sent " + msg + " to POS " + msg.getPosTagId());
			} catch (IOException e) {
				System.err.println("StoreSocketServer could not write to POS " + msg.getPosTagId() + " error:" + e);
			}
		} else {
			System.err.println("StoreSocketServer dropped data that is no packet it knows: " + packet);
		}
	}
}
