/*
 * The server's answer to one sent message, matched to its request by message id.
 */
package x3.client.smeapi;

public interface SMEResponse {
	/**
	 * 발송 결과 코드 (0 : 성공)
	 */
	int getResult();

	void setFrom(String from);

	String getFrom();

	void setTo(String to);

	String getTo();

	String getMessageId();

	void setMessageId(String msgId);
}
