/*
 * Holds one account's ID and password and the gateway servers to try. Sessions read these, and the
 * array is kept as passed in, not copied.
 */
package x3.client.smeapi.impl;

import java.net.URL;

/**
 * 한 클라이언트 계정과 접속할 서버 목록 (각 URL의 host와 port를 쓴다)
 */
public class SMEConnectionImpl implements SMEConstants {
	private String clientID;
	private String clientPassword;
	private URL[] serverList;

	public SMEConnectionImpl(String clientID, String clientPassword, URL[] serverList) {
		this.clientID = clientID;
		this.clientPassword = clientPassword;
		this.serverList = serverList;
	}

	public String getClientID() {
		return clientID;
	}

	public String getClientPassword() {
		return clientPassword;
	}

	public URL[] getServerList() {
		return serverList;
	}
}
