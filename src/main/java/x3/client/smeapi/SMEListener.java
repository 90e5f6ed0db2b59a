package x3.client.smeapi;

public interface SMEListener {
	/**
	 * 메시지 전달결과(또는 Receiver 접속 단절)를 전달받는다.
	 *
	 * @param report SMEReport
	 */
	void onMessage(SMEReport report);
}
