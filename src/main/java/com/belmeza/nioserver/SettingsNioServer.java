/*
 * Shared connection settings: server address and port, the millisecond timeout base, and the
 * receive buffer size.
 */
package com.belmeza.nioserver;

public class SettingsNioServer {
	public static String NIO_SERVER_IP = "172.16.0.113";
	public static int NIO_SERVER_PORT = 9757;
	public static final int DEFAULT_TIMEOUT = 5000;			// 5sec
	public static final int MAX_SIZE_QUEUE = 100;
	public static final int MAX_BUFFER_SIZE = 8192;
}
