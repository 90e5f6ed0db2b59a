/*
 * Wraps one delivery report packet from the receiver and reads its fields on demand: getResult
 * turns the DATA text, and for index-style texts the CODE, into a numeric result code, while KEY,
 * DATE and NET give the message id, delivery time and destination. The connection state is copied
 * from the receiver once, when the report is made, so a later disconnect does not change it. The
 * setters for sender, recipient and id throw UnsupportedOperationException.
 */
package x3.client.smeapi.impl;

import x3.client.smeapi.SMEReport;

public class SMEReportImpl implements SMEReport, SMEConstants {
	private SMEPacket pkt = null;
	public SMEReceiverImpl receiver = null;
	public boolean m_bIsConnected;

	SMEReportImpl(SMEPacket pkt, SMEReceiverImpl recv) {
		this.pkt = pkt;
		this.receiver = recv;
		// Snapshot: isConnected later returns this value, not the socket's current state.
		setIsConnected(recv.isConnected());
	}//end SMEReportImpl()

/*=====================================================================================================
 * SMEServer Unique Key
 =======================================================================================================*/
	public String getSMEServerKey() { return ""; }

/*=====================================================================================================
 * MT 전송 결과 코드
 =======================================================================================================*/
	public int getResult() {
		
		// A missing DATA gives 5000, as for the empty packet the receiver sends when it stops.
		String strData = pkt.getProperty("DATA");
		char achCode  = '0';
		String strNewRslt = "0";
		
		if(strData != null)
		{
			// Known texts are matched ignoring case; "Spam checked" and "No Extra Credit" both
			// become 'k' and so 6003.
			if(strData.equalsIgnoreCase("Success"))						achCode = '0';
			else if(strData.equalsIgnoreCase("Invalid Phone Number"))	achCode = 'p';
			else if(strData.equalsIgnoreCase("Invalid Receiver Phone Number")) 
																		achCode = '2';
			else if(strData.equalsIgnoreCase("Invalid Field Value"))	achCode = 'q';
			else if(strData.equalsIgnoreCase("Spam checked"))			achCode = 'k';
			else if(strData.equalsIgnoreCase("No Extra Credit"))		achCode = 'k';
			else
			{
				/*===================================================================================================
				 * 호환성 코드 Return Start
				 -====================================================================================================*/
				// A text with no index in range is taken as unknown: 'q'.
				try {
				// Other texts are read as "index/…": the number before the first slash picks a
				// letter from "1ABCD" when CODE is 400 and from "2abcdefghijkmopq" otherwise. E.g.
				// DATA "3/x" with CODE 200 gives 'c' and so 6011; with CODE 400, "2/x" gives 'B'
				// and so 7002.
				String[] strIndex = strData.split( "/" );
				int nIndex = Integer.parseInt( strIndex[0] );
				
				// A missing or non-numeric CODE reads as -1 and so takes the second table.
				if ( pkt.getIntProperty( "CODE", -1 ) == 400 )
				{
					String strCode = "1ABCD";
					achCode = strCode.charAt( nIndex );
				}
				else
				{
					String strCode = "2abcdefghijkmopq";
					achCode = strCode.charAt( nIndex );
				}
				} catch (RuntimeException e) {
					achCode = 'q';
				}
				/*===================================================================================================
				 * 호환성 코드 Return End
				 -====================================================================================================*/
			}
			
			//Base[0..]
			if (achCode == '0')								strNewRslt =  "0";					
			// Several letters share a result: '1' and 'A' give 6015, 'e' and 'f' give 6001, 'o'
			// and 'p' give 6009.
			if (achCode == '1')								strNewRslt =  "6015";				
			if (achCode == 'A')								strNewRslt =  "6015";				
			if (achCode == 'B')								strNewRslt =  "7002";				
			if (achCode == 'C')								strNewRslt =  "7000";				
			if (achCode == 'D')								strNewRslt =  "7001";				
			if (achCode == '2')								strNewRslt =  "4001";				
			if (achCode == 'a')								strNewRslt =  "5050";				
			if (achCode == 'b')								strNewRslt =  "6013";				
			if (achCode == 'c')								strNewRslt =  "6011";				
			if (achCode == 'e')								strNewRslt =  "6001";				
			if (achCode == 'f')								strNewRslt =  "6001";				
			if (achCode == 'g')								strNewRslt =  "4001";				
			if (achCode == 'h')								strNewRslt =  "6012";				
			if (achCode == 'i')								strNewRslt =  "7003";				
			if (achCode == 'j')								strNewRslt =  "6007";				
			if (achCode == 'k')								strNewRslt =  "6003";				
			
			if (achCode == 'l')								strNewRslt =  "4005";				
			if (achCode == 'm')								strNewRslt =  "4006";				
			
			if (achCode == 'n')								strNewRslt =  "6005";				
			if (achCode == 'o')								strNewRslt =  "6009";				
			if (achCode == 'p')								strNewRslt =  "6009";				
			if (achCode == 'q')								strNewRslt =  "6014";				

		}
		else
			strNewRslt = "5000";
		
		//받을땐 String
		//보낼땐 int로
		return Integer.parseInt( strNewRslt );
		}

	
	/**
	* 전달 시간을 리턴 한다.
	*
	* @return String
	**/
	public String getDeliverTime() {
		return pkt.getProperty("DATE");
	}

	public String getDestination() {
		return pkt.getProperty("NET");
	}

	public void setFrom(String from) {
		throw new UnsupportedOperationException();
	}

	public String getFrom()
	{
		return "";
	}

	public void setTo(String to) {
		throw new UnsupportedOperationException();
	}

	public String getTo()
	{
		return "";
	}

	public String getMessageId() {
		return pkt.getProperty("KEY");
	}

	public void setMessageId(String msgId) {
		throw new UnsupportedOperationException();
}

	public boolean isConnected(){
		return m_bIsConnected;
	}
	public void setIsConnected(boolean bConnected){
		m_bIsConnected = bConnected;
	}
	
}//end of class
