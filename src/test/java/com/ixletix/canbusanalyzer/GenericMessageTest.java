/*
 * Builds GenericMessage values from a time in ms after midnight, the info word, a length and eight
 * bytes, then checks their text fields and the bytes SendMsg writes.
 */
package com.ixletix.canbusanalyzer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

public class GenericMessageTest {

	private static final short[] BYTES = { 1, 2, 3, 4, 5, 6, 7, 0xAB };

	private static String wire(GenericMessage message) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The bytes are read after SendMsg returns, so SendMsg must flush the buffered stream it
		// is given.
		message.SendMsg(new BufferedOutputStream(bytes));
		StringBuilder text = new StringBuilder();
		for (byte b : bytes.toByteArray())
			text.append(String.format("%02X", b));
		return text.toString();
	}

	private static String text(GenericMessage message) {
		return message.GetCANIdString() + " " + message.GetCANMsgTypeString() + " " + message.GetMsgDataString()
				+ " " + message.GetMsgTimeString();
	}

	@Test
	public void textAndWireLayoutOfStandardExtendedAndRemoteFrames() {
		GenericMessage standard = new GenericMessage(0, 0x20000123, (short) 0, BYTES);
		assertEquals("123h STD/Data None 00:00:00.000", text(standard));
		// 'S' is 0x53, followed by info and the length byte; length 0 sends no data, although
		// BYTES holds eight.
		assertEquals("532000012300", wire(standard));

		GenericMessage extended = new GenericMessage(90061001, 0x18FEF100, (short) 8, BYTES);
		// 90061001 ms is 25 h 1 min 1.001 s; hours are not wrapped at 24.
		assertEquals("18FEF100h EXT/Data 8 Bytes: 01 02 03 04 05 06 07 AB 25:01:01.001", text(extended));
		assertEquals("5318FEF1000801020304050607AB", wire(extended));

		GenericMessage remote = new GenericMessage(3723004, 0x200007DF, (short) 255, BYTES);
		assertEquals("7DFh STD/Remote Remote 01:02:03.004", text(remote));
		assertEquals("53200007DFFF", wire(remote));

		GenericMessage one = new GenericMessage(1000, 0x1FFFFFFF, (short) 1, BYTES);
		assertEquals("1FFFFFFFh EXT/Data 1 Byte: 01 00:00:01.000", text(one));
		// 1250 - 1000 gives the 250 ms period, and the update raises the count to 2.
		one.Update(1250);
		assertEquals("250ms", one.GetMsgPeriodTimeString());
		assertEquals(2, one.GetCount());
	}
}
