/*
 * Sends one message through the gateway named in args[0], logging in with args[1] and args[2], and
 * prints the server's response and any delivery report. The receiver and the sender share one
 * session. That makes the server send a REPORT for the message, and the listener prints it.
 */
import java.net.URL;

import org.apache.log4j.BasicConfigurator;

import x3.client.smeapi.SMEListener;
import x3.client.smeapi.SMEReceiver;
import x3.client.smeapi.SMEReport;
import x3.client.smeapi.SMERequest;
import x3.client.smeapi.SMEResponse;
import x3.client.smeapi.SMESender;
import x3.client.smeapi.impl.SMEConnectionImpl;
import x3.client.smeapi.impl.SMESessionImpl;

/**
 * Sends one text message and prints the response and the delivery report.
 * Arguments: gateway-url clientID password from to text key
 */
public class SendExample {
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		// The URL array holds a single server, and only its host and port are used.
		SMEConnectionImpl conn = new SMEConnectionImpl(args[1], args[2], new URL[] { new URL(args[0]) });
		SMESessionImpl session = new SMESessionImpl(conn);

		SMEReceiver receiver = session.createReceiver();
		receiver.setListener(new SMEListener() {
			public void onMessage(SMEReport report) {
				System.out.println("REPORT id=" + report.getMessageId() + " result=" + report.getResult()
						+ " time=" + report.getDeliverTime() + " net=" + report.getDestination()
						+ " connected=" + report.isConnected());
			}
		});
		SMESender sender = session.createSender();

		SMERequest req = new SMERequest();
		req.setFrom(args[3]);
		req.setTo(args[4]);
		req.setText(args[5]);
		req.setMessageId(args[6]);
		// The response carries back the key set from args[6], so it can be matched to the report.
		SMEResponse res = sender.send(req);
		System.out.println("RESPONSE result=" + res.getResult() + " id=" + res.getMessageId());

		// Gives a delivery report up to three seconds to reach the listener before both lines are
		// closed.
		Thread.sleep(3000);
		sender.close();
		receiver.close();
	}
}
