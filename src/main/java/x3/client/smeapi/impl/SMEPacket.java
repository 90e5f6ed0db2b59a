package x3.client.smeapi.impl;

import java.util.Properties;

/**
 * 수신한 패킷의 필드를 이름으로 담는다.
 */
public class SMEPacket extends Properties {
	/**
	 * 필드가 없거나 숫자가 아니면 def를 리턴한다.
	 */
	public int getIntProperty(String name, int def) {
		try {
			return Integer.parseInt(getProperty(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
