/*
 * Runs a background thread that holds a report line to a messaging server, logs in with a
 * challenge-and-reply handshake, and turns each incoming text packet into a report handed to the
 * listener. The constructor picks a server from the connection's list, opens the socket and starts
 * the thread. run then waits for a listener and loops: it sends a PING when nothing has been
 * processed for pingTerm, reads one packet with recvPacket, and passes it to process, which
 * notifies the listener and acknowledges reports. isAlive is the shared stop flag: a read or send
 * failure, end of stream or close() clears it, and the thread then closes the socket and sends the
 * listener one last report whose isConnected is false.
 */
package x3.client.smeapi.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import x3.client.smeapi.SMEException;
import x3.client.smeapi.SMEListener;
import x3.client.smeapi.SMEReceiver;
import x3.client.smeapi.SMEReport;

public class SMEReceiverImpl extends Thread implements SMEReceiver, SMEConstants, java.lang.Runnable {
	private SMEConnectionImpl connImpl = null ;
	private SMESessionImpl sessImpl = null ;
	private volatile SMEListener listener;
	/**
	 * Starts as an unconnected socket, so the check in openConnection opens a real one on the
	 * first call, and isConnected answers false until then.
	 */
	private Socket socket = new Socket();
	private BufferedReader input;
	private OutputStream output;
	/**
	 * Read timeout in milliseconds: each readLine waits at most 10 seconds, which also sets how
	 * often run gets back to its ping check.
	 */
	int socketTimeOut = 10000;
	private boolean isAlive;
	
	/**
	 * Updated only in process, for packets that carry a BEGIN line; run compares it with pingTerm.
	 */
	private long lastReceiveMillis; //받은 시간 저장
	private long pingTerm  = 60000; //60초
	/**
	 * Raised on each PING sent and lowered on each PONG processed.
	 */
	private int cntSendPing = 0; 	//PING SEND COUNT
	/**
	 * Index into serverList of the server in use; getServerURL advances it before each connection
	 * attempt.
	 */
	private int serverIndex = 0;
	private URL serverURL;
	private URL serverList[];

	private Logger logger = SMELogger.getInstance();

	/**
	 * Makes at most two connection attempts: if the first reply table lacks CODE 100, including an
	 * empty table after a socket error, it moves to the next server and tries once more. The
	 * thread is started either way; if both attempts fail, the first read in run fails on the
	 * closed socket or null input and the receiver stops.
	 */
	public SMEReceiverImpl(SMEConnectionImpl conn, SMESessionImpl sess) {
		isAlive 	= true;
		connImpl 	= conn;
		sessImpl 	= sess;
		Hashtable ht;
		
		serverList = connImpl.getServerList();
		serverURL = getServerURL();
		
		ht = openConnection();
		if(!"100".equals(ht.get("CODE"))){
			serverURL = getServerURL();
			ht = openConnection();
		}
		
		lastReceiveMillis = System.currentTimeMillis();		
		start();
	}

	/**
	 * 재접속을 위한 동작 , 리스트의 다으 값을 가져온다
	 * @return URL
	 */
	private URL getServerURL(){
		// Steps round the list and starts from index 1, not 0, on the first call: with three
		// servers serverIndex goes 0→1→2→0. With one server the index stays 0.
		if (serverIndex+1 < serverList.length && serverIndex+1 >= 1) {
			serverIndex++;
		}else{
			serverIndex=0;
		}
         
		return serverList[serverIndex];		
	}//end getServerURL()
	
	/**
	 * 소켓 접속 처리 메소드
	 */
	private Hashtable openConnection(){
		Hashtable ht = new Hashtable();
		try {
			// A new socket and handshake are made only when there is no open socket; otherwise the
			// returned table stays empty.
			if (socket == null || !socket.isConnected() || socket.isClosed()) {
				socket = new Socket(serverURL.getHost(), serverURL.getPort());
				socket.setSoTimeout(socketTimeOut);
				input = new BufferedReader(new InputStreamReader(socket
						.getInputStream()));
				output = socket.getOutputStream();

				// The handshake takes two round trips: AUTH gets a reply whose DATA is a
				// challenge, then CONNECT sends the ID with the hash of that challenge plus the
				// client password and asks for a report line (REPORTLINE:Y).
				sendPacket(getAuthPacket());
				ht = recvPacket();

				if ("100".equals(ht.get("CODE"))) {
					String pwd = SMEUtilSet.getHashedString(ht.get("DATA") + connImpl.getClientPassword());
					sendPacket(getConnectPacket(connImpl.getClientID(), pwd, true));
					ht = recvPacket();
					if (!"100".equals(ht.get("CODE"))) {
						// Thrown to reach the shared catch, which logs and closes the socket; ht
						// still holds the refusing reply, so the constructor sees its CODE.
						throw new IOException();
					}

				} else {
					// A non-100 reply is logged and closes the socket; the caller reads CODE from
					// the returned table.
					throw new IOException();
				}
			}

		} catch (IOException e) {
			logger.warn("Receiver Connection Error :" , e);
			try {
				socket.close();
			} catch (IOException ce) {
				logger.warn("Receiver Socket Close :", ce);
			}
		} catch (NoSuchAlgorithmException e) {
			// A hashing failure is only logged: the socket stays open and the AUTH reply is
			// returned.
			logger.warn("Receiver Connection Error :" , e);
		}
		return ht;		
	}//end openConnection()
	
	/**
	 * Receiver의 socket 정상 접속 여부 확인 , 접속이 되고 closed 되지 않았을시 true 리턴
	 */
	public boolean isConnected(){
		if(socket.isConnected() && !socket.isClosed()){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * auth pkt 만들기
	 */
	public byte[] getAuthPacket() {

		// Each packet is CRLF-terminated lines from a BEGIN line to END; getBytes uses the
		// platform default charset.
		StringBuffer buf_send = new StringBuffer();
		buf_send.append("BEGIN AUTH\r\n");
		buf_send.append("VERSION:SMGP/2.0.5/MD5\r\n");
		buf_send.append("END\r\n");

		logger.info("RECEIVER_AUTH");

		return buf_send.toString().getBytes();
	}//end getAuthPacket()

	/**
	 * connect pkt 만들기
	 */
	public byte[] getConnectPacket(String id, String pwd, boolean isReportLine) {

		StringBuffer buf_send = new StringBuffer();
		buf_send.append("BEGIN CONNECT\r\n");
		buf_send.append(new StringBuffer("ID:").append(id).append("\r\n")
				.toString());
		buf_send.append(new StringBuffer("PASSWORD:").append(pwd).append("\r\n")
				.toString());
		buf_send.append(new StringBuffer("REPORTLINE:").append(
				isReportLine ? "Y" : "N").append("\r\n").toString());
		buf_send.append("VERSION:SMGP/2.0.5/MD5\r\n");
		buf_send.append("END\r\n");

		// The password is masked in the log.
		logger.info(new StringBuffer("RECEIVER_CONNECT{ID=").append(id)
				.append(";PASSWORD=").append("****").append(";REPORTLINE=")
				.append(isReportLine).append(";}").toString());

		return buf_send.toString().getBytes();
	}

	/**
	 * ack pkt 만들기
	 */
	public byte[] getAckPacket(String key, String code) {

		StringBuffer buf_send = new StringBuffer();
		buf_send.append("BEGIN ACK\r\n");
		buf_send.append(new StringBuffer("KEY:").append(key).append("\r\n")
				.toString());
		buf_send.append(new StringBuffer("CODE:").append(code).append("\r\n")
				.toString());
		buf_send.append("DATA:\r\n");
		buf_send.append("END\r\n");

		logger.info(new StringBuffer("RECEIVER_ACK{KEY=").append(key).append(
				";CODE=").append(code).append(";}").toString());

		return buf_send.toString().getBytes();
	}

	/**
	 * ping pong pkt 만들기
	 */
	public byte[] getPingPongPacket(String key, String tranType) throws Exception {

		StringBuffer buf_send = new StringBuffer();
		// Only "PING" and "PONG" are accepted; any other tranType throws a plain Exception before
		// anything is built.
		if (tranType.equals("PING")) {
			buf_send.append("BEGIN PING\r\n");
		} else if (tranType.equals("PONG")) {
			buf_send.append("BEGIN PONG\r\n");
		} else {
			throw new Exception();
		}

		buf_send.append(new StringBuffer("KEY:").append(key).append("\r\n")
				.toString());
		buf_send.append("END\r\n");

		if (tranType.equals("PING")) {
			logger.info(new StringBuffer("RECEIVER_PING{KEY=").append(key)
					.append(";}").toString());
		} else if (tranType.equals("PONG")) {
			logger.info(new StringBuffer("RECEIVER_PONG{KEY=").append(key)
					.append(";}").toString());
		}

		return buf_send.toString().getBytes();
	}
	/**
	 * 패킷 전송
	 */
	public void sendPacket(byte[] packet) throws IOException {

		// Once close() has cleared isAlive, packets are dropped without an error.
		if (isAlive) {
			output.flush();
			output.write(packet, 0, packet.length);
			output.flush();
		}

	}//End of SendPacket
	/**
	 * 패킷분석
	 */
	private String[] splitPacket(String packetLine, String sep) {

		// Splits on any character in sep and keeps the first two tokens; a line with one token
		// gets "" as its value, e.g. "END" gives ["END", ""] and "DATA:" gives ["DATA", ""], and
		// an empty line gives ["", ""].
		String ret[] = { "", "" };

		StringTokenizer st = new StringTokenizer(packetLine, sep);

		try {
			ret[0] = st.nextToken();
			ret[1] = st.nextToken();
		} catch (NoSuchElementException e) {
			ret[1] = ""; // END and DATA
		}

		return ret;
	}//End of SplitPacket
	/**
	 * 소켓 닫기
	 */
	public void close() {

		// Clearing isAlive first makes run and recvPacket leave their loops and makes sendPacket
		// stop writing.
		isAlive = false;

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				logger.warn("Receiver Input Buffer Close :", e);
			}
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				logger.warn("Receiver Output Stream Close :", e);
			}
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.warn("Receiver Socket Close :", e);
			}
		}
	}//end close()
	
	/**
	 * run 명령문
	 */
	public void run() {

		Hashtable ht = new Hashtable();
		logger.info("Receiver Run!!");

					// Nothing is read before a listener is set, so no report is lost for want of one.
					while (listener == null && isAlive) {
						try {
							sleep(10);
						} catch (Exception e) {
						}
					}
					// Each pass checks the ping timer, then blocks in recvPacket for at most
					// socketTimeOut. Because lastReceiveMillis moves only when a packet is
					// processed, a PING goes out on every pass once the term has passed, until a
					// reply arrives: with pingTerm 60000 and a silent server, pings follow about
					// every 10 seconds from the 60th second on.
					while (isAlive) {
						try {
							logger.info("PING Time Check!!");
							if (System.currentTimeMillis() - lastReceiveMillis > pingTerm) {
								logger.info("PING Send!!");

								sendPacket(getPingPongPacket("11111", "PING"));
								cntSendPing++;
							}
						}// end try
						catch (java.net.ConnectException e) {
							logger.warn("Run ConnectException :", e);
							try {
								sleep(5000);
								isAlive = false;
								break;
							} catch (Exception ss) {
							}
						} 
						catch (java.net.SocketException e) {
							logger.warn("Run SocketException :", e);
							try {
								sleep(1000);
								isAlive = false;
								break;
							} catch (Exception ss) {
							}
						}
						catch (Exception e) {
							logger.warn("Run Exception :", e);
							isAlive = false;
							break;
						}
					
					ht = recvPacket();

					// An empty table means the read timed out with nothing received or the
					// receiver stopped; the loop sleeps briefly and goes round again.
					if (ht.size() > 0) {
						process(ht);
						ht = new Hashtable();
					} else {
						try {
							sleep(10);
						} catch (Exception e) {
						}
					}
				}

				// 서버와 단절 되었으므로, 결과 수신 대기 Thread에 IS'CONNECTED를 "N"으로 알린다.
				close();
				// Built after close(), so its snapshot of isConnected is false, and its empty
				// packet makes getResult return 5000.
				listener.onMessage(new SMEReportImpl(new SMEPacket(), this));
				logger.info("Receiver Run Exited!!");
			
	} //end of RUN
	/**
	 * 패킷 받기
	 * 
	 * @return
	 */
	private Hashtable recvPacket() {
		// Collects one packet as a table: the BEGIN line is stored under "BEGIN" with its type
		// ("BEGIN REPORT" gives BEGIN=REPORT), and each later "name:value" line under its name, up
		// to the END line, which is stored as END="".
		Hashtable ht = new Hashtable();
		String values[] = new String[2];
		String readLine = "";

		while (isAlive) {
			try {
				// No server took the connection: handled as a failed read.
				if (input == null) {
					throw new IOException("Receiver Not Connected");
				}
				readLine = input.readLine();
			} catch (InterruptedIOException ioe) {
				return ht;
			} catch (IOException e) {

				// Any other read error pauses 5 seconds, then stops the receiver.
				try {
					sleep(5000);
				} catch (Exception e1) {
				}
				logger.warn("Receiver ReceivePacket :", e);
				isAlive = false;
				return ht;
			}

			// End of stream: the server closed the line, so the receiver stops.
			if (readLine == null) {
				isAlive = false;
				break;
			}
			if (readLine.startsWith("BEGIN")) {
				values = splitPacket(readLine, " ");
				ht.put(values[0], values[1]);
			} else {
				values = splitPacket(readLine, ":");
				ht.put(values[0], values[1]);
			}
			if (readLine.startsWith("END")) {
				break;
			}

		}
		return ht;

	}//end recvPacket()

	/**
	 * 패킷 처리 핸들러
	 * @param ht
	 */
	private  synchronized void process(Hashtable ht) {

		// Tables without a BEGIN line, such as one cut short by a timeout, are dropped.
		if (ht.containsKey("BEGIN")) {
			try{
				if (ht.get("BEGIN").equals("PONG")) {
					// PONG 수신 시 보낸 PING 카운트 감소
					cntSendPing--;
				} else if (ht.get("BEGIN").equals("REPORT")) {
					
					// The listener runs on this thread before the ACK is sent; if it throws, the
					// catch below skips both the ACK and the time update.
					listener.onMessage(new SMEReportImpl(hashtableToSMEPacket(ht), this));

					logger.info(new StringBuffer("RECEIVER_REPORT{KEY=").append(
							ht.get("KEY")).append(";CODE=").append(
							ht.get("CODE")).append(";}").toString());

					if (output != null) {
						// Acknowledges with the report's own KEY and code 100.
						sendPacket(getAckPacket((String) ht.get("KEY"), "100"));
					}
				}
				// 받은시간을 저장
				lastReceiveMillis = System.currentTimeMillis();
			}catch(Exception e){
				// 모듈 장애로 인해 Exception 처리 
				logger.warn("Process Function Exception :" , e);
			}
		}
		
	} // end process()
	/**
	 * 메시지 전달결과를 리턴받는다.
	 *
	 * @return SMEReport
	**/    
	public SMEReport receive() throws SMEException{
		// Reads nothing from the socket: it returns a report with an empty packet, whose getResult
		// is 5000 and whose isConnected reflects the socket at this moment.
		return new SMEReportImpl(new SMEPacket(), this);
	}
	
	public synchronized SMEReport receive( Hashtable packet )throws SMEException {
		// The packet argument is ignored; the result is the same as receive().
		return new SMEReportImpl(new SMEPacket(), this);
	}

	/**
	 * 결과 수신을 위한 리스너를 설정 한다.
	 *
	 * @param listener SMEListener
	 */
	public void setListener(SMEListener listener) {
		this.listener = listener;
	}

	public SMEListener getListener(){
		return listener;
	}
	
	
	/**
	 * Copies each entry as a packet property, BEGIN and END included; a null table yields an empty
	 * packet.
	 */
	private SMEPacket hashtableToSMEPacket(Hashtable ht) {

		SMEPacket spkt = new SMEPacket();

		if (ht != null) {
			Enumeration e = ht.keys();
			String n, v;
			while (e.hasMoreElements()) {
				n = (String) e.nextElement();
				v = (String) ht.get(n);
				spkt.setProperty(n, v);
			}
			return spkt;
		} else {
			return spkt;
		}
	}

	public void setPingTerm(int sec) {
		// Seconds to milliseconds, e.g. 30 gives 30000.
		pingTerm = sec*1000;
	}
}
