/*
 * Stand-in for the SMS gateway, for trying and testing the library here; it is not the gateway.
 * It listens on 127.0.0.1 for one account, answers AUTH, CONNECT, SEND, URL and PING, sends a
 * REPORT on the account's report line for each accepted message, prints every packet it gets and
 * keeps them for tests.
 *
 * By hand: java stubs/smeserver/SMEServerStub.java <port> <clientID> <password>
 */
package smeserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class SMEServerStub {
	private static final String CHARSET = "KSC5601";

	/** One packet as received: its type, its fields and all its DATA lines in order. */
	public static class Packet {
		public String type;
		public boolean onReportLine;
		public Map<String, String> fields = new HashMap<>();
		public List<String> data = new ArrayList<>();

		public String toString() {
			return "BEGIN " + type + (onReportLine ? " (report line) " : " ") + fields + " DATA" + data;
		}
	}

	private final ServerSocket server;
	private final String clientID;
	private final String password;
	private final SecureRandom random = new SecureRandom();
	private final List<Packet> packets = new ArrayList<>();
	private final List<Socket> sockets = new ArrayList<>();
	private volatile OutputStream reportLine;
	/** Milliseconds to wait before answering a SEND or URL, for a late answer. */
	public volatile long ackDelay;

	public SMEServerStub(int port, String clientID, String password) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.clientID = clientID;
		this.password = password;
		Thread acceptor = new Thread(this::accept, "stub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The packets of this type received so far, oldest first. */
	public synchronized List<Packet> packets(String type) {
		List<Packet> found = new ArrayList<>();
		for (Packet p : packets)
			if (p.type.equals(type)) found.add(p);
		return found;
	}

	/** Waits up to millis for the first packet of this type; null if none came. */
	public Packet waitFor(String type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			List<Packet> found = packets(type);
			if (!found.isEmpty()) return found.get(0);
			Thread.sleep(50);
		}
		return null;
	}

	/** Drops every client connection; the stub goes on listening. */
	public synchronized void closeAll() {
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		sockets.clear();
	}

	public void close() throws IOException {
		server.close();
		closeAll();
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				synchronized (this) {
					sockets.add(s);
				}
				new Thread(() -> serve(s), "stub-conn").start();
			}
		} catch (IOException e) {
			// server closed
		}
	}

	private void serve(Socket s) {
		OutputStream out = null;
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), CHARSET));
			out = s.getOutputStream();
			String challenge = null;
			boolean loggedIn = false;
			Packet p;
			while ((p = read(in)) != null) {
				p.onReportLine = out == reportLine;
				System.out.println("STUB got " + p);
				synchronized (this) {
					packets.add(p);
				}
				if (p.type.equals("AUTH")) {
					challenge = Long.toHexString(random.nextLong());
					write(out, "BEGIN AUTH", "CODE:100", "DATA:" + challenge);
				} else if (p.type.equals("CONNECT")) {
					if (challenge == null || !clientID.equals(p.fields.get("ID"))
							|| !md5(challenge + password).equals(p.fields.get("PASSWORD"))) {
						write(out, "BEGIN CONNECT", "CODE:200", "DATA:Invalid ID or Password");
						return;
					}
					loggedIn = true;
					if ("Y".equals(p.fields.get("REPORTLINE"))) reportLine = out;
					write(out, "BEGIN CONNECT", "CODE:100");
				} else if ((p.type.equals("SEND") || p.type.equals("URL")) && loggedIn) {
					sendAck(out, p);
				} else if (p.type.equals("PING")) {
					write(out, "BEGIN PONG", "KEY:" + p.fields.get("KEY"));
				}
			}
		} catch (Exception e) {
			System.out.println("STUB connection ended: " + e);
		} finally {
			if (reportLine == out) reportLine = null;
		}
	}

	private void sendAck(OutputStream out, Packet p) throws Exception {
		Thread.sleep(ackDelay);
		String key = p.fields.get("KEY");
		String num = p.fields.get("RECEIVERNUM");
		boolean ok = num != null && num.matches("[0-9]+");
		write(out, "BEGIN ACK", "KEY:" + key, ok ? "CODE:100" : "CODE:300",
				ok ? "DATA:Success" : "DATA:Invalid Receiver Phone Number");
		OutputStream report = reportLine;
		if (ok && !key.endsWith("N") && report != null) {
			write(report, "BEGIN REPORT", "KEY:" + key, "CODE:100", "DATA:Success",
					"DATE:" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),
					"NET:" + num.substring(0, Math.min(3, num.length())));
		}
	}

	/** Reads lines from BEGIN to END; null when the connection ends first. */
	private static Packet read(BufferedReader in) throws IOException {
		Packet p = null;
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("BEGIN ")) {
				p = new Packet();
				p.type = line.substring(6).trim();
			} else if (line.equals("END")) {
				if (p != null) return p;
			} else if (p != null) {
				int colon = line.indexOf(':');
				String name = colon < 0 ? line : line.substring(0, colon);
				String value = colon < 0 ? "" : line.substring(colon + 1);
				if (name.equals("DATA")) p.data.add(value);
				p.fields.put(name, value);
			}
		}
		return null;
	}

	private static void write(OutputStream out, String... lines) throws IOException {
		StringBuilder buf = new StringBuilder();
		for (String line : lines)
			buf.append(line).append("\r\n");
		buf.append("END\r\n");
		synchronized (out) {
			out.write(buf.toString().getBytes(CHARSET));
			out.flush();
		}
	}

	private static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: java stubs/smeserver/SMEServerStub.java <port> <clientID> <password>");
			System.exit(2);
		}
		SMEServerStub stub = new SMEServerStub(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
