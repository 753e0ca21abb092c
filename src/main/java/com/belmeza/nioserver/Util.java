/*
 * Converts packets to and from Java serialized bytes for the socket classes, and reports the JVM
 * runtime name. Deserialization resolves only classes in this project's packages, classes directly
 * in java.lang or java.util, and arrays of those or of primitives.
 */
package com.belmeza.nioserver;

import com.belmeza.nioserver.packet.BasePacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class Util {
	/**
	 * Both methods are static synchronized, so they share the Util class lock. The bytes are taken
	 * after flush, so they hold the whole stream.
	 */
	public static synchronized byte[] serializeObject(final BasePacket data) throws IOException {
		System.out.println("Util serializeObject(BasePacket data)" + data.toString());
		byte[] bytes = null;
		try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			try (ObjectOutputStream oos = new ObjectOutputStream(bout)) {
				oos.writeObject(data);
				oos.flush();
				bytes = bout.toByteArray();
				bout.close();
				oos.close();
			}
		}
		return bytes;
	}

	public static synchronized BasePacket deserializeObject(final byte[] data) throws Exception {
		BasePacket receiveData = null;

		// An empty array skips reading and yields null.
		if (data.length > 0) {
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unsupported class in packet");
					}
					return super.resolveClass(desc);
				}
			}) {
				receiveData = (BasePacket) ois.readObject();
			} catch (EOFException e) { // the data ends before the packet does
				throw e;
			} catch (IOException | ClassNotFoundException e) {
				System.err.println("Util com.belmeza.nioserver error with data : " + data + "length:" + data.length + "\n errror " + e);
			}
		}
		return receiveData;
	}

	private static boolean isAllowedClass(String name) {
		String className = name;
		// Array descriptors are unwrapped: "[[I" becomes "I", a one-letter primitive code, which
		// passes; "[Ljava.lang.String;" becomes "java.lang.String" and is checked like a plain
		// class.
		if (className.startsWith("[")) {
			while (className.startsWith("[")) {
				className = className.substring(1);
			}
			if (className.length() == 1) {
				return true;
			}
			if (className.startsWith("L") && className.endsWith(";")) {
				className = className.substring(1, className.length() - 1);
			}
		}
		return className.startsWith("com.belmeza.nioserver.")
				|| isDirectlyInPackage(className, "java.lang.")
				|| isDirectlyInPackage(className, "java.util.");
	}

	private static boolean isDirectlyInPackage(String className, String packagePrefix) {
		// "java.util.ArrayList" passes, while "java.util.concurrent.Foo" fails because another dot
		// follows the prefix, so subpackages are excluded.
		return className.startsWith(packagePrefix) && className.indexOf('.', packagePrefix.length()) < 0;
	}

	public static String getProcessID() {
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();

		return rt.getName();
	}

}
