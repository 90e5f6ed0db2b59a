/*
 * Pins how SMEResponseImpl turns a packet's CODE and DATA into a result number. The packets are
 * built directly, with no server.
 */
package x3.client.smeapi.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SMEResponseImplTest {

	/**
	 * A null argument leaves that field out of the packet.
	 */
	private static int result(String code, String data) {
		SMEPacket pkt = new SMEPacket();
		if (code != null) pkt.setProperty("CODE", code);
		if (data != null) pkt.setProperty("DATA", data);
		return new SMEResponseImpl(pkt).getResult();
	}

	@Test
	public void missingCodeGives5000() {
		assertEquals(5000, result(null, "Success"));
	}

	@Test
	public void code300TextsMatchTheReceiverTable() {
		assertEquals(3000, result("300", "Invalid Receiver Phone Number"));
		// An unmatched text under CODE 300 falls back to 3003, as unmatched texts do under other
		// codes.
		assertEquals(3003, result("300", "Something else"));
	}

	@Test
	public void otherCodesMatchTextsAndIndexes() {
		assertEquals(0, result("100", "Success"));
		assertEquals(3001, result("100", "Invalid Phone Number"));
		assertEquals(6001, result("200", "5/x"));
		assertEquals(3003, result("100", "Accepted"));
		assertEquals(3003, result("400", "9/x"));
	}
}
