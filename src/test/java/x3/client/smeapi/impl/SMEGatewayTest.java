/*
 * Runs the library against a local stub server, started fresh on a free port for each test. It
 * checks sends, URL messages, reports, log-in, failover and keep-alive pings. Every listener adds
 * its reports to the shared reports queue, so tests poll that queue with a time-out. The stub
 * records each packet it receives, so tests can check the KEY, the DATA lines and whether a packet
 * came over the report line.
 */
package x3.client.smeapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import smeserver.SMEServerStub;
import x3.client.smeapi.SMEException;
import x3.client.smeapi.SMEReceiver;
import x3.client.smeapi.SMEReport;
import x3.client.smeapi.SMERequest;
import x3.client.smeapi.SMEResponse;
import x3.client.smeapi.SMESender;

/**
 * Each job of the library through SMESessionImpl, as a caller uses it, against the gateway
 * stand-in on a free port.
 */
public class SMEGatewayTest {
	private SMEServerStub stub;
	private URL stubURL;
	private LinkedBlockingQueue<SMEReport> reports = new LinkedBlockingQueue<SMEReport>();

	@Before
	public void startStub() throws Exception {
		// Port 0 lets the system pick a free port. The account must match the session's "client"
		// and password for log-in to succeed.
		stub = new SMEServerStub(0, "client", "secret");
		stubURL = new URL("http://127.0.0.1:" + stub.getPort());
	}

	@After
	public void stopStub() throws Exception {
		stub.close();
	}

	private SMESessionImpl session(String password, URL... servers) {
		return new SMESessionImpl(new SMEConnectionImpl("client", password, servers));
	}

	private SMEReceiver receiver(SMESessionImpl session) throws SMEException {
		SMEReceiver receiver = session.createReceiver();
		// The queue is unbounded, so adding a report never blocks the receiver.
		receiver.setListener(reports::add);
		return receiver;
	}

	private static SMERequest request(String to, String text, String key) {
		SMERequest req = new SMERequest();
		req.setFrom("0212345678");
		req.setTo(to);
		req.setText(text);
		req.setMessageId(key);
		return req;
	}

	@Test
	public void sendsTextMessage() throws Exception {
		SMESessionImpl session = session("secret", stubURL);
		SMEReceiver receiver = receiver(session);
		SMESender sender = session.createSender();
		// The newline splits the text into two DATA lines, which are checked below.
		SMEResponse res = sender.send(request("01012345678", "hello\nworld", "1"));
		assertEquals(0, res.getResult());
		assertEquals("1", res.getMessageId());
		SMEServerStub.Packet sent = stub.packets("SEND").get(0);
		assertEquals(Arrays.asList("hello", "world"), sent.data);
		assertEquals("1", sent.fields.get("KEY"));

		// A session without a receiver sends its key with a trailing N, so the stub sends no
		// REPORT for it.
		SMESender noReport = session("secret", stubURL).createSender();
		assertEquals(0, noReport.send(request("01012345678", "hi", "2")).getResult());
		assertEquals("2N", stub.packets("SEND").get(1).fields.get("KEY"));
		// A letter in the receiver number makes the stub answer CODE 300 "Invalid Receiver Phone
		// Number", which becomes result 3000.
		assertEquals(3000, sender.send(request("0101234567a", "hi", "3")).getResult());

		// after a dropped line the next send fails and the one after connects again
		stub.closeAll();
		assertEquals(5000, sender.send(request("01012345678", "hi", "4")).getResult());
		assertEquals(0, sender.send(request("01012345678", "hi", "5")).getResult());
		// an answer later than the read time-out is not taken for the next message's
		stub.ackDelay = 11000;
		assertEquals(5000, sender.send(request("01012345678", "hi", "6")).getResult());
		stub.ackDelay = 0;
		// The message id is checked because the late ACK of message 6 still carries key 6.
		assertEquals("7", sender.send(request("01012345678", "hi", "7")).getMessageId());

		noReport.close();
		sender.close();
		receiver.close();
	}

	@Test
	public void sendsUrlMessage() throws Exception {
		SMESender sender = session("secret", stubURL).createSender();
		SMERequest req = request("01012345678", "see this", "1");
		req.setCallbackURL("http://x.test/a");
		assertEquals(0, sender.send(req).getResult());
		// A URL message goes as one DATA line: the URL, a blank, then the text.
		assertEquals(Arrays.asList("http://x.test/a see this"), stub.packets("URL").get(0).data);

		req.setCallbackURL("http://x.test/a b");
		try {
			sender.send(req);
			fail("a blank in the URL must be refused");
		} catch (SMEException e) {
		}
		// Still one URL packet, so the refused request never reached the server.
		assertEquals(1, stub.packets("URL").size());
		sender.close();
	}

	@Test
	public void deliversReport() throws Exception {
		SMESessionImpl session = session("secret", stubURL);
		// Cast to the implementation so that SMEReportImpl can be built with it below.
		SMEReceiverImpl receiver = (SMEReceiverImpl) session.createReceiver();
		SMESender sender = session.createSender();
		// No listener is set yet, so the report arriving during the sleep must be held.
		sender.send(request("01012345678", "hello", "77"));
		// a report that comes before the listener is set waits for it
		Thread.sleep(1000);
		receiver.setListener(reports::add);

		SMEReport report = reports.poll(10, TimeUnit.SECONDS);
		assertNotNull(report);
		assertEquals("77", report.getMessageId());
		assertEquals(0, report.getResult());
		assertTrue(report.getDeliverTime().matches("[0-9]{14}"));
		// NET is the first three digits of the receiver number: 01012345678 gives 010.
		assertEquals("010", report.getDestination());
		SMEServerStub.Packet ack = stub.waitFor("ACK", 5000);
		assertNotNull(ack);
		assertEquals("77", ack.fields.get("KEY"));
		// The client answers each report with an ACK that repeats its KEY with CODE 100.
		assertEquals("100", ack.fields.get("CODE"));

		// getResult() rules of a report
		assertEquals(5000, new SMEReportImpl(new SMEPacket(), receiver).getResult());
		SMEPacket pkt = new SMEPacket();
		pkt.setProperty("DATA", "Invalid Phone Number");
		assertEquals(6009, new SMEReportImpl(pkt, receiver).getResult());
		pkt.setProperty("DATA", "3/x");
		pkt.setProperty("CODE", "400");
		assertEquals(7000, new SMEReportImpl(pkt, receiver).getResult());
		pkt.setProperty("CODE", "100");
		assertEquals(6011, new SMEReportImpl(pkt, receiver).getResult());
		pkt.setProperty("DATA", "Delivered");
		assertEquals(6014, new SMEReportImpl(pkt, receiver).getResult());

		sender.close();
		receiver.close();
	}

	@Test
	public void logsInAndFailsOver() throws Exception {
		try {
			session("wrong", stubURL).createSender();
			fail("a refused log-in must throw");
		} catch (SMEException e) {
		}

		// Opening and closing a socket yields a port with nothing listening.
		ServerSocket free = new ServerSocket(0);
		URL closed = new URL("http://127.0.0.1:" + free.getLocalPort());
		free.close();
		// a receiver that reaches no server tells its listener
		SMEReceiver lost = receiver(session("secret", closed));
		// The receiver is not connected right after creation, and its listener then gets a report
		// with isConnected false.
		assertFalse(lost.isConnected());
		SMEReport report = reports.poll(10, TimeUnit.SECONDS);
		assertNotNull(report);
		assertFalse(report.isConnected());

		// a server that refuses the log-in is left for the next one
		SMEServerStub refusing = new SMEServerStub(0, "client", "other");
		// Only the first server accepts this password, yet the report for key 2 must still arrive.
		SMESessionImpl session = session("secret", stubURL, new URL("http://127.0.0.1:" + refusing.getPort()));
		SMEReceiver receiver = receiver(session);
		SMESender sender = session.createSender();
		assertEquals(0, sender.send(request("01012345678", "hi", "2")).getResult());
		assertEquals("2", reports.poll(10, TimeUnit.SECONDS).getMessageId());
		sender.close();
		receiver.close();
		refusing.close();

		// The working server comes first and the closed port second, so the receiver connects.
		session = session("secret", stubURL, closed);
		receiver = receiver(session);
		sender = session.createSender();
		assertTrue(receiver.isConnected());
		assertEquals(0, sender.send(request("01012345678", "hi", "3")).getResult());
		sender.close();
		receiver.close();
	}

	@Test
	public void keepsReportLineAlive() throws Exception {
		SMEReceiverImpl receiver = (SMEReceiverImpl) receiver(session("secret", stubURL));
		// A short ping term makes the receiver send a PING within the wait. onReportLine shows it
		// travels on the receiver's own connection.
		receiver.setPingTerm(1);
		SMEServerStub.Packet ping = stub.waitFor("PING", 15000);
		assertNotNull(ping);
		assertTrue(ping.onReportLine);
		Thread.sleep(500);
		// After the PONG the line must still count as connected.
		assertTrue(receiver.isConnected());
		receiver.close();
	}

	@Test
	public void noticesDroppedLineAndClose() throws Exception {
		SMESessionImpl session = session("secret", stubURL);
		SMEReceiverImpl receiver = (SMEReceiverImpl) receiver(session);
		receiver.setPingTerm(1);
		// The ping notices the dropped line, and the listener gets a report with isConnected
		// false.
		stub.closeAll();
		SMEReport report = reports.poll(15, TimeUnit.SECONDS);
		assertNotNull(report);
		assertFalse(report.isConnected());

		// A new receiver on the same session connects again, since the stub still listens.
		SMEReceiver other = receiver(session);
		assertTrue(other.isConnected());
		other.close();
		assertFalse(other.isConnected());
	}
}
