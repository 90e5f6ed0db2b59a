package x3.client.smeapi.impl;

import org.apache.log4j.Logger;

/**
 * 모든 클래스가 같이 쓰는 Log4J Logger
 */
public class SMELogger {
	private static Logger logger = Logger.getLogger("x3.client.smeapi");

	public static Logger getInstance() {
		return logger;
	}
}
