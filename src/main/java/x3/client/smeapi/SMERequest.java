/*
 * Holds one outgoing message for a sender. It carries the sender and receiver numbers, the text,
 * an optional callback URL and the key that the response and report carry back.
 */
package x3.client.smeapi;

/**
 * 발송할 메시지. CallbackURL이 있으면 URL 메시지로 발송된다.
 */
public class SMERequest {
	private String from;		// 회신번호
	private String to;			// 수신번호
	private String text;
	private String callbackURL;
	/**
	 * Sent as the packet KEY. It gets a trailing N when the session has no receiver.
	 */
	private String messageId;	// 패킷 KEY

	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }

	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public String getCallbackURL() { return callbackURL; }
	public void setCallbackURL(String callbackURL) { this.callbackURL = callbackURL; }

	public String getMessageId() { return messageId; }
	public void setMessageId(String messageId) { this.messageId = messageId; }
}
