package x3.client.smeapi.impl;

/**
 * Impl 클래스들이 구현하는 공통 인터페이스
 */
public interface SMEConstants {
}
