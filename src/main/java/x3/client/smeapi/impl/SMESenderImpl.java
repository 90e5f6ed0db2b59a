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
import x3.client.smeapi.SMERequest;
import x3.client.smeapi.SMEResponse;
import x3.client.smeapi.SMESender;

/**
 * SMEConnectionImpl에 로그인하여 메세지를 발송하는 클래스.
 * SMEConnectionImpl에 종속적이다.
 */
public class SMESenderImpl implements SMESender, SMEConstants {
    /**
     * 입/출력을 위해 Socket과 Buffer/OutputStream 생성
     */
    private Socket socket = new Socket();
    private BufferedReader input;
    private OutputStream output;

    int socketTimeOut = 10000;

    /**
     * 서버에 접속이 실패 시 자신이 접속할 SMSTAR를 구분하기 위해 구성된 IP/Port
     */
    private URL serverURL;
    private URL[] serverList;

    /**
     * SMESender는 SMEConnectionImpl에 종속하기 때문에 생성 시에 SMEConnectionImpl를
     * 인자로 받아야 한다.
     */
    private SMEConnectionImpl connImpl;
    private SMESessionImpl sessImpl;

    private boolean useEncrypt = false;

    /**
     ** 로그를 찍기 위한 Log4J의 Logger Object
     */
    private Logger logger = SMELogger.getInstance();

    public SMESenderImpl(SMEConnectionImpl conn, SMESessionImpl sess) throws SMEException {
        this.connImpl = conn;
        this.sessImpl = sess;
        serverList = connImpl.getServerList();
        serverURL = getServerURL();

        Hashtable ht = openConnection();
        
        // A reply without CODE 100 gets exactly one more attempt, against the next server in the
        // list; there is no further retry, and a second failure throws.
        if(!"100".equals(ht.get("CODE"))) {
        	serverURL = getServerURL();
        	ht = openConnection();
        	if(!"100".equals(ht.get("CODE")))
        		throw new SMEException("Sender Connection Failed");
        }
    }

    // 이전에 사용한 서버의 인덱스를 가지고 있다가 다음을 제시한다
    private int serverIndex = 0;

    /**
     ** SMESessionImpl의 createSender()가 호출되어
     ** Sender Socket가 생성될 때 remote SMSTAR의 구별자(URL)을 리턴해준다.
     ** @return URL remote SMSTAR에 대한 IP/Port를 가지는 Object
     */
    private URL getServerURL() {
        // Round robin over serverList. The constructor's first call already advances, so with
        // three servers the order is 1, 2, 0, 1. With one server the index stays 0, and an empty
        // list throws ArrayIndexOutOfBoundsException.
        if( (serverIndex + 1) < serverList.length && (serverIndex + 1) >= 1 )
            serverIndex++;
        else
            serverIndex = 0;    

        return serverList[serverIndex];
    }

    /**
     ** Sender Socket 연결 및 로그인 확인
     * @return Hashtable 서버의 응답 패킷 (CODE 등)
     */
    private Hashtable openConnection() {
        Hashtable ht = new Hashtable();

        try {
            /**
             ** 소켓이 없거나 연결선이 끊겨있으면 새롭게 접속 시도한다
             */
            if (socket == null || !socket.isConnected() || socket.isClosed()) {

                // 소켓 생성
                socket = new Socket(serverURL.getHost(), serverURL.getPort());
                socket.setSoTimeout(socketTimeOut);

                // 입출력 스트림 생성
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                output = socket.getOutputStream();

                // 서버에 bind전에 AuthPacket을 발송
                sendPacket(getAuthPacket());
                ht = recvPacket();

                if (!"100".equals(ht.get("CODE")))
                    throw new IOException();

                // SMEConnectionImpl의 암호를 래핑
                String pwd = SMEUtilSet.getHashedString(ht.get("DATA") + connImpl.getClientPassword());

                // 서버에 Login요청
                sendPacket(getConnectPacket(connImpl.getClientID(), pwd, false));
                // 서버의 로그인 확인여부를 받아서 버퍼에 저장함
                ht = recvPacket();

                if (!"100".equals(ht.get("CODE")))
                    throw new IOException();
            }

        } catch(IOException ioe) {
            logger.warn("Receiver Connection Error :", ioe);
            // A socket that failed to log in is closed, so the next attempt connects anew.
            close();
        } catch(NoSuchAlgorithmException nae) {
            logger.warn("Receiver Connection Error :", nae);
        }

        // After a failed connect or read, or a hashing failure, the table has no CODE; after a
        // refused log-in it holds the refusal.
        return ht;
    }

    /**
     * SMESenderImpl이 접속되어있는지 확인한다
     * @return boolean true(접속), false(접속 안됨)
     */
    public boolean isConnected() {
        // Socket.isConnected stays true once a connection was made, so isClosed() is checked too;
        // a dropped line is seen once a read has failed and closed the socket.
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * CRLF로 라인으로 끊기는 ASCII문자열을 서버에 bind전에 발송하기 위한 패킷형태로 리턴한다
     * @return byte[] AuthPacket
     */
    public byte[] getAuthPacket() {
        StringBuffer buf_send = new StringBuffer();

        buf_send.append("BEGIN AUTH\r\n");
        buf_send.append("VERSION:SMGP/2.0.5/MD5\r\n");
        buf_send.append("END\r\n");

        logger.info("SENDER_AUTH");

        return buf_send.toString().getBytes();
    }

    /**
     * CRLF로 라인으로 끊기는 ASCII문자열을 서버에 Login하기 위한 패킷형태로 리턴한다
     * @return byte[] ConnectPacket
     */
    private byte[] getConnectPacket(String id, String pwd, boolean isReportLine) {
        StringBuffer buf_send = new StringBuffer();

        buf_send.append("BEGIN CONNECT\r\n");
        buf_send.append("ID:" + id + "\r\n");
        buf_send.append("PASSWORD:" + pwd + "\r\n");
        buf_send.append("REPORTLINE:" + (isReportLine ? "Y" : "N") + "\r\n");
        buf_send.append("VERSION:SMGP/2.0.5/MD5\r\n");
        buf_send.append("END\r\n");

        logger.info("CONNECT{ID=" + id + ";PASSWORD=****;REPORTLINE=" + isReportLine + ";}");

        return buf_send.toString().getBytes();
    }

    /**
     * CRLF로 라인으로 끊기는 ASCII문자열을 서버에 메세지 발송을 위한 패킷형태로 리턴한다
     * @param num_send String 발신번호
     * @param num_recv String 수신번호
     * @param msg String 보내고자하는 메세지
     * @param key String 각 사용가의 패킷유일함을 보증하기 위한 순차적 값
     * @param tranType String 일반발송 SEND, URL발송 URL
     * @return byte[] SendPacket
     * @throws java.lang.Exception
     */
    private byte[] getSendPacket(String num_send, String num_recv, String msg, String key, String tranType) throws Exception {
        StringBuffer buf_send = new StringBuffer();

        if (tranType.equals("SEND")) {
            buf_send.append("BEGIN SEND\r\n");
        } else if (tranType.equals("URL")) {
            buf_send.append("BEGIN URL\r\n");
        } else
            throw new Exception("UnsupportedTranType");

        checkLineField("RECEIVERNUM", num_recv);
        checkLineField("CALLBACK", num_send);
        checkLineField("KEY", key);

        buf_send.append("RECEIVERNUM:" + num_recv + "\r\n");
        buf_send.append("CALLBACK:" + num_send + "\r\n");

        // The message becomes one DATA line per line of text, with both LF and CR as separators.
        // For example "a\r\nb" gives DATA:a and DATA:b, "a\n\nb" gives an empty DATA line in the
        // middle, and trailing line breaks are dropped by split.
        String[] arrNewLines = msg.split("\n");
        for(int i=0; i < arrNewLines.length; i++) {
            String[] arrCarriageReturn = arrNewLines[i].split("\r");
            for(int j=0; j < arrCarriageReturn.length; j++)
                buf_send.append("DATA:"+arrCarriageReturn[j] + "\r\n");
        }

        /**
         ** 서버에서 각 발송건에 대한 패킷의 유일성을 보증하기 위하여
         ** 각 발송건에 대한 키값을 생성하여 패킷에 첨부한다. 이 때, 서버가 생성한 수신 데몬에서
         ** 지정한 수신자의 REPORT 전송을 지원하지 않을 경우 키의 마지막에 N이 붙는다.
         */
        if (!sessImpl.isReceiverCreated()) // 수신 서버 없음(수신자를 포함한 키생성)
            key = key + "N";

        buf_send.append("KEY:" + key + "\r\n");
        buf_send.append("END\r\n");

        if (tranType.equals("SEND")) {
            logger.info("SEND{SNUM=" + num_send + ";RNUM=" + num_recv + ";KEY=" + key + ";}");
        } else if (tranType.equals("URL")) {
            logger.info("URL{SNUM=" + num_send + ";RNUM=" + num_recv + ";KEY=" + key + ";}");
        }

        // Only the send packet is encoded as KSC5601, for the message text; the other packets use
        // the platform default charset.
        return buf_send.toString().getBytes("KSC5601");
    }

    /**
     * 한 줄로 전송되는 패킷 필드 값에 CR/LF가 포함되어 있는지 확인한다
     * @param name String 필드명
     * @param value String 필드값
     * @throws java.lang.Exception
     */
    private static void checkLineField(String name, String value) throws Exception {
        // These fields go out as single header lines; a line break would start a new field in the
        // packet. A null value passes and is written as "null".
        if (value != null && (value.indexOf('\r') > -1 || value.indexOf('\n') > -1))
            throw new Exception(name + " has line break char");
    }

    /**
     * CRLF로 라인으로 끊기는 ASCII문자열을 Remote SMSTAR와 접속 유지를 위한 패킷형태로 리턴한다
     * @param key String 각 사용가의 패킷유일함을 보증하기 위한 순차적 값
     * @param tranType String PING과 PONG으로 구분된다 PING(Idle 상태 신호) PONG(ACK처리)
     * @return byte[] PingPongPacket
     * @throws java.lang.Exception
     */
    private byte[] getPingPongPacket(String key, String tranType) throws Exception {
        StringBuffer buf_send = new StringBuffer();

        if (tranType.equals("PING")) {
            buf_send.append("BEGIN PING\r\n");
        } else if (tranType.equals("PONG")) {
            buf_send.append("BEGIN PONG\r\n");
        } else
            throw new Exception();

        buf_send.append("KEY:" + key + "\r\n");
        buf_send.append("END\r\n");

        if (tranType.equals("PING")) {
            logger.info("SENDER_PING{KEY=" + key + ";}");
        } else if (tranType.equals("PONG")) {
            logger.info("SENDER_PONG{KEY=" + key + ";}");
        }

        return buf_send.toString().getBytes();
    }

    /**
     * Byte[] 패킷을 Socket의 OutPutStream을 통하여 서버에 전송한다
     * @param packet byte[] 전송하고자 하는 패킷
     * @throws java.io.IOException
     */
    private void sendPacket(byte[] packet) throws IOException {
        output.flush();
        output.write(packet, 0, packet.length);
        output.flush();
    }

    /**
     * CRLF로 라인으로 끊기는 ASCII문자열 형태로 서버에서 전송받은 패킷을 구조체 형태로 가져온다
     * @param packetLine String
     * @param sep String
     * @return String[]
     */
    private String[] splitPacket(String packetLine, String sep) {
        String[] ret = { "", "" };
        StringTokenizer st = new StringTokenizer(packetLine, sep);

        try {
            // StringTokenizer skips leading separators and treats a run of them as one. Only the
            // first two tokens are kept, so "CODE:1:2" yields {"CODE","1"}. A line with one token
            // gets "", and an empty line stores key "".
            ret[0] = st.nextToken();
            ret[1] = st.nextToken();
        } catch (NoSuchElementException nse) {
            ret[1] = "";
        }

        return ret;
    }

    /**
     * Sender Socket입출력 스트림 및 Buffer close 시킨다
     */
    public void close() {
        if (input != null) {
            // Each close has its own try, so a failure on one stream does not skip closing the
            // others.
            try {
                input.close();
            } catch (IOException ioe) {
            	logger.warn("Sender Input Buffer Close :", ioe);
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException ioe) {
            	logger.warn("Sender Output Stream Close :", ioe);
            }
        }

        if (socket != null) {
            try {
            	socket.close();
			} catch (IOException e) {
				logger.warn("Sender Socket Close :", e);
			}
        }
    }

    /**
     * 서버에서 전송받는 패킷들을 분석하고 그에 적절히  처리한다
     * @return Hashtable
     */
    private Hashtable recvPacket() {
        Hashtable ht = new Hashtable();
        String[] values = new String[2];
        String readLine = "";

        do {
            try {
                // A read blocked longer than socketTimeOut (10000 ms) throws
                // SocketTimeoutException, an InterruptedIOException, so the fields read so far
                // come back with no error logged.
                readLine = input.readLine();
            } catch (InterruptedIOException e) {
                // A late reply would be read by the next send, so the socket is closed and the
                // next send connects again.
                close();
                return ht;
            } catch (IOException e) {
            	logger.warn("Sender ReceivePacket :", e);
                close();
                return ht;
            }

            /**
             ** 전송받은 값이 null인 경우는 Remote SMSTAR와 연결(Socket)이 끊긴 것을 의미하므로
             ** 소켓을 닫고 지금까지 받은 값만 리턴한다
             */
            if (readLine == null) {
                close();
                return ht;
            }

            if (readLine.startsWith("BEGIN")) {
                values = splitPacket(readLine, " ");
                // Later lines with the same key overwrite earlier ones, so only the last DATA line
                // survives. The END line is stored too, with an empty value.
                ht.put(values[0], values[1]);
            } else {
                values = splitPacket(readLine, ":");
                ht.put(values[0], values[1]);
            }

            if (readLine.startsWith("END")) {
                break;
            }
        } while (true);
        return ht;
    }

    /*--- Process --------------------------------------------------------------
    입력 : ht - Recive Funtion의 리턴값
    처리 : 해쉬테이블 값을 분석해서 ACK이면 PONG 패킷을 전송
    출력 : 없음
    --------------------------------------------------------------------------*/
    private void process(Hashtable ht) {
        if (ht.containsKey("BEGIN")) {
            if (ht.get("BEGIN").equals("ACK")) {
                try {
                    sendPacket(getPingPongPacket("11111", "PONG"));
                    logger.info("ACK{KEY=" + ht.get("KEY") + ";CODE=" + ht.get("CODE") + ";}");
                } catch (Exception e) {
                	logger.warn("Proces Function Exception :", e);
                }
            }
        }
    }

    /**
     * 서버에 전송하고자하는 메세지를 전송한다
     * @param req SMERequest
     * @return SMEResponse
     * @throws x3.client.smeapi.SMEException
     */
    public SMEResponse send(SMERequest req) throws SMEException {
        return this.send(req, null);
    }

    /**
     * 서버에 전송하고자하는 메세지를 전송한다
     * @param request SMERequest
     * @param to 사용되지 않음
     * @return SMEResponse
     * @throws x3.client.smeapi.SMEException
     */
    public SMEResponse send(SMERequest request, String to) throws SMEException {
        String msg = "";
        String action = "";

        if (socket == null || !isConnected()) {
        	openConnection();
        }

        // 메시지 생성
        if (request.getCallbackURL() != null && !request.getCallbackURL().equals("")) {
            // The URL and the text are joined by a single space, so a space inside the URL would
            // blur where the URL ends.
            if (request.getCallbackURL().indexOf(" ") > -1)
                throw new SMEException("CallbackURL has blank char");
            msg = request.getCallbackURL() + " " + request.getText();
            action = "URL";
        } else {
            msg = request.getText();
            action = "SEND";
        }
        
        // packet 전송
        Hashtable ht = new Hashtable();
        try {
            sendPacket(getSendPacket(request.getFrom(), request.getTo(), 
                    msg, request.getMessageId(),action));

            ht = recvPacket();
            logger.info("ACK{KEY=" + ht.get("KEY") + ";CODE=" + ht.get("CODE") + ";}");
        } catch (Exception e) {
        	logger.warn("Send Exception :", e);
        }
        return new SMEResponseImpl(this.hashtableToSMEPacket(ht));
    }

    private SMEPacket hashtableToSMEPacket(Hashtable ht) {
        SMEPacket packet = new SMEPacket();
        String n;
        String v;

        if (ht != null) {
            Enumeration keys = ht.keys();

            while (keys.hasMoreElements()) {
                // Every received key is copied as is, including BEGIN and END.
                n = (String)keys.nextElement();
                v = (String)ht.get(n);
                packet.setProperty(n, v);
            }
            return packet;
        } else {
            return packet;
        }
    }

    /**
     * 환경설정에 암호화 사용유무의 설정플래그를 설정한다
     * @param isUseEncrypt boolean
     */
    public void setUseEncrypt(boolean isUseEncrypt) {
        this.useEncrypt = isUseEncrypt;
    }
}
