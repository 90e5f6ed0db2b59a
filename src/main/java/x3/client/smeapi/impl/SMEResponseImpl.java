/*
 * Reads a server response packet and turns its CODE and DATA into a numeric result, with the
 * sender and recipient addresses taken from orgaddr and dstaddr and the message id from KEY.
 * getResult first rejects a missing CODE, then matches CODE 300 texts exactly and other texts by
 * the same rules the report class uses, but with its own table of result numbers. The setters
 * throw UnsupportedOperationException.
 */
package x3.client.smeapi.impl;

import x3.client.smeapi.SMEResponse;

public class SMEResponseImpl implements SMEResponse, SMEConstants{
	private SMEPacket pkt = null;

	SMEResponseImpl(SMEPacket pkt) {
		this.pkt = pkt;
	}

	public int getResult() {

		String strData = pkt.getProperty("DATA");
		char achCode = '0';
		String strNewRslt = "0";
		
		// A CODE that is absent or negative (read as -1) gives 5000 without looking at DATA.
		if(pkt.getIntProperty("CODE", -1) < 0)
		{
			strNewRslt = "5000";
		}
		else
		{

			// CODE 300 texts are compared case-sensitively; the spam and ban texts map to 'l'
			// (4005), and any text not listed, even "Success", maps to 'q' (3003).
			if( pkt.getIntProperty( "CODE", -1 ) == 300 )
			{
				if      ( strData.equals( "Invalid Receiver Phone Number" ) )
					achCode = '2';
				else if ( strData.equals( "Spam checked" ) )
					achCode = 'l';
				else if ( strData.equals( "Receiver Ban Phone Number" ) )
					achCode = 'l';
				else if ( strData.equals( "Callback Ban Phone Number" ) )
					achCode = 'l';
				else if ( strData.equals( "Spam checked" ) )
					achCode = 'l';
				else 
					achCode = 'q';

			}
			else
			{
				// Outside CODE 300 the text and index rules match the report's, so "Spam checked"
				// here gives 'k' (6003), whereas under CODE 300 it gives 4005.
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
					// A text with no index in range is taken as an unknown text, like CODE 300's: 'q'.
					try {
					// E.g. DATA "14/x" with CODE 200 picks index 14 of "2abcdefghijkmopq", which
					// is 'p' and so 3001.
					String[] strIndex = strData.split( "/" );
					int nIndex = Integer.parseInt( strIndex[0] );
			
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
			}
			
			//Base[0..]
			if (achCode == '0')								strNewRslt =  "0";					
			// This table differs from the report's: '2' gives 3000 rather than 4001, 'f' gives
			// 5000, and 'p' gives 3001.
			if (achCode == '2')								strNewRslt =  "3000";				
			if (achCode == 'e')								strNewRslt =  "6001";				
			if (achCode == 'f')								strNewRslt =  "5000";				
			if (achCode == 'g')								strNewRslt =  "4001";				
			if (achCode == 'i')								strNewRslt =  "7003";				
			if (achCode == 'k')								strNewRslt =  "6003";				
			     				
			if (achCode == 'l')								strNewRslt =  "4005";				
			if (achCode == 'm')								strNewRslt =  "4006";				
			if (achCode == 'o')								strNewRslt =  "3002";				
			if (achCode == 'p')								strNewRslt =  "3001";				
			if (achCode == 'q')								strNewRslt =  "3003";
		}
		
		//받을땐 String
		//보낼땐 int로
		return Integer.parseInt( strNewRslt );
	}//end getResult()

	public void setFrom(String from) {
		throw new UnsupportedOperationException();
	}

	public String getFrom() {
		return pkt.getProperty("orgaddr");
	}

	public void setTo(String to) {
		throw new UnsupportedOperationException();
	}

	public String getTo() {
		return pkt.getProperty("dstaddr");
	}

	public String getMessageId() {
		return pkt.getProperty("KEY");
	}

	public void setMessageId(String msgId) {
		throw new UnsupportedOperationException();
	}
}
