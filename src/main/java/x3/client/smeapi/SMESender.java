package x3.client.smeapi;

public interface SMESender {
	/**
	 * 메시지를 발송하고 서버의 응답을 리턴한다.
	 */
	SMEResponse send(SMERequest req) throws SMEException;

	SMEResponse send(SMERequest request, String to) throws SMEException;

	void close();

	boolean isConnected();
}
