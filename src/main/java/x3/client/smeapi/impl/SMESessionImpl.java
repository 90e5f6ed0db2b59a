package x3.client.smeapi.impl;

import x3.client.smeapi.SMEException;
import x3.client.smeapi.SMEReceiver;
import x3.client.smeapi.SMESender;

/**
 * SMEConnectionImpl의 Sender와 Receiver를 만든다.
 */
public class SMESessionImpl implements SMEConstants {
	private SMEConnectionImpl conn;
	private boolean receiverCreated = false;

	public SMESessionImpl(SMEConnectionImpl conn) {
		this.conn = conn;
	}

	public SMESender createSender() throws SMEException {
		return new SMESenderImpl(conn, this);
	}

	/**
	 * Receiver가 있으면 발송 KEY에 N이 붙지 않아 서버가 REPORT를 보낸다.
	 */
	public SMEReceiver createReceiver() {
		receiverCreated = true;
		return new SMEReceiverImpl(conn, this);
	}

	public boolean isReceiverCreated() {
		return receiverCreated;
	}
}
