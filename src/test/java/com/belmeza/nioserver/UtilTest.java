/*
 * Checks three things in Util and PosRegister: the deserializer gives null for empty input and for
 * classes it does not allow, a cloned PosRegister is a separate object with the same tag, and the
 * process id begins with this JVM's pid.
 */
package com.belmeza.nioserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.nioserver.register.PosRegister;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void deserializeRefusesEmptyDataAndClassesOutsideAllowList() throws Exception {
		// Empty input gives null rather than throwing.
		assertNull(Util.deserializeObject(new byte[0]));

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bout)) {
			oos.writeObject(new AtomicInteger(7)); // java.util.concurrent.atomic: not directly in java.util
		}
		// A class outside the allowed set yields null instead of the object.
		assertNull(Util.deserializeObject(bout.toByteArray()));
	}

	@Test
	void clonedRegisterKeepsItsTag() throws Exception {
		PosRegister register = new PosRegister("POS-T");
		PosRegister copy = register.clone();
		assertNotSame(register, copy);
		assertEquals("POS-T", copy.getPosTagId());
	}

	@Test
	void processIdNamesThisJvm() {
		// The id must be this JVM's pid followed by '@'.
		assertTrue(Util.getProcessID().startsWith(ProcessHandle.current().pid() + "@"));
	}
}
