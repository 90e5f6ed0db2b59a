package x3.client.smeapi;

public interface SMEReceiver {
	/**
	 * 메시지 전달결과를 리턴받는다.
 	 *
 	 * @return SMEReport
 	 **/    
	SMEReport receive() throws SMEException ;
	
	/**
	 * Ends reception; the implementation also stops its reader thread and closes the socket.
	 */
	void close() throws SMEException ;
	/**
	 * 
	 * @param listener SMEListener
	 */
    void setListener(SMEListener listener)throws SMEException;
	
	SMEListener getListener() throws SMEException;
	/**
	 * Connection 여부 리턴 
	 */
	boolean isConnected();
}
