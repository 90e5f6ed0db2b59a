package x3.client.smeapi;

/**
 * 라이브러리 사용 중 발생한 오류
 */
public class SMEException extends Exception {
	public SMEException(String message) {
		super(message);
	}
}
