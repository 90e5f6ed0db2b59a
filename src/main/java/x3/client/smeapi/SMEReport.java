package x3.client.smeapi;

public interface SMEReport {
	String getSMEServerKey();

	/**
	 * MT 전송 결과 코드 (0 : 성공)
	 */
	int getResult();

	String getDeliverTime();

	String getDestination();

	void setFrom(String from);

	String getFrom();

	void setTo(String to);

	String getTo();

	String getMessageId();

	void setMessageId(String msgId);

	/**
	 * 보고서를 만들 때 Receiver가 접속되어 있었는지 여부
	 */
	boolean isConnected();
}
