/*
 * Turns one bridge-side send request into one or more encoded ITA request packets and appends them
 * to one of three queues fetched from ItaQueFactory at index 0. enqueItaSendQue is the entry
 * point. Blocked or reserved requests are accepted without being queued. A request with exactly
 * one recipient takes the single path, and any other count takes the batching path. Both paths
 * copy the header fields into the caller's IBPduItaReq, pick a queue from the priority, encode the
 * packet and put it at the queue tail. The caller's IBPduItaReq is filled in place, so in the
 * batching path it carries state from one batch to the next.
 */
package ib.pdu.util.queue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.ita.constant.ItaConst;
import ib.pdu.bridge.socket.EMBPduAttachMmsFileKeys;
import ib.pdu.bridge.socket.EMBPduItaReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.ita.IBPduRecipientInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no queue references of its own; each method looks the three queues up again through
 * ItaQueFactory with index 0.
 */
public class ItaQueHandler
{
	final static Logger logger = LoggerFactory.getLogger(ItaQueHandler.class);
	
	/**
	 * Recipient count at which the multi path flushes a batch. The equality test runs before each
	 * recipient is added, so a batch never holds more than 300 recipients.
	 */
	final static int MULTI_SEND_MAX_COUNT = 300; // 다건일때 최대 건수
	
	public ItaQueHandler() throws IBException
	{
		init();
	}
	/**
	 * Fetches the slow, fast and real queues once, so a factory IBException surfaces when the
	 * handler is built.
	 */
	public void init() throws IBException
	{
		ItaQueFactory.getItaSlowQueInstance(0);
		ItaQueFactory.getItaFastQueInstance(0);
		ItaQueFactory.getItaRealQueInstance(0);
	}

	/**
	 * Returns true on every path that does not throw, including blocked and reserved requests that
	 * are dropped before any field is copied. The result therefore does not show whether a packet
	 * was queued.
	 */
	public boolean enqueItaSendQue( EMBPduItaReq pEMBItaReq, IBPduItaReq pItaReq ) throws IBException
	{
		if( pEMBItaReq.isBlocked() )     return true;
		if( pEMBItaReq.getReservedYn() ) return true;
		
		// Only a list of exactly one goes to the single path. An empty list falls to the multi
		// path, which queues nothing for it.
		if( pEMBItaReq.getRecipientInfoList().size() == 1 )			// 단건으로 요청
		{
			return enqueEmmaSendQueSingle(pEMBItaReq, pItaReq);
		}
		else															// 다건으로 요청
		{
			return enqueEmmaSendQueMulti(pEMBItaReq, pItaReq);				
		}
	}
		
	/**
	 * Builds and queues exactly one packet. The lone recipient gets order 0, whereas the multi
	 * path numbers recipients from 1. If that recipient's useYn is false, the packet is still
	 * encoded and queued with no recipient added.
	 */
	private boolean enqueEmmaSendQueSingle( EMBPduItaReq pEMBItaReq, IBPduItaReq pItaReq ) throws IBException
	{
		int contentType = 0;
		String subject = null;
		String content = null;
		String callback = null;
		String recipientNum = null;
		String strPaymentCode = null;
		String strFileKey = null;
		
		EMBPduAttachMmsFileKeys fileKeys = null;
		byte[]   ItaBuf = null;
		IBFlexNIOQue itaSlowQue = null;
		IBFlexNIOQue itaFastQue = null;
		IBFlexNIOQue itaRealQue = null;
		
		EMBPduRecipientInfo pEMBRecipientInfo=pEMBItaReq.getRecipientInfoList().get(0);
		if(pEMBRecipientInfo.useYn())								// Recipient Info
		{
			IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo(); 
			pRecipientInfo.setRecipientOrder(0);

			recipientNum = StringUtil.addNull(pEMBRecipientInfo.getRecipientNum());
			pRecipientInfo.setRecipientNum(recipientNum); 	
			pItaReq.addRecipient(pRecipientInfo);
		}
			
	    pItaReq.setClientMsgKey(StringUtil.addNull(pEMBItaReq.getBridgeKey())); // ClientMessageKey
		
		subject = StringUtil.nvl(pEMBItaReq.getSubject());				// Subject
		pItaReq.setSubject(StringUtil.addNull(subject));			
	
		contentType = pEMBItaReq.getContentType(); 						// Content Type
		pItaReq.setContentType(contentType);										
	
		content = StringUtil.nvl(pEMBItaReq.getContent());				// Content
		pItaReq.setContent(StringUtil.addNull(content));			
	
		callback = pEMBItaReq.getCallback();								// Callback
		pItaReq.setCallback(StringUtil.addNull(callback));			

		try
		{
			// Both the request time and the TTL are stored as epoch seconds in an int; an empty
			// value sets nothing, one that can't be parsed fails the request.
			long tReqTime = DateUtil.convertToTimestampHMS(pEMBItaReq.getDateClientReq()).getTime();
			// For example, 1,700,000,000,500 ms becomes 1,700,000,000 seconds; the int holds at
			// most 2,147,483,647 seconds.
			pItaReq.setDateClientReq((int)(tReqTime / 1000));
			
		} catch (IBException e) {
			if (!StringUtil.nvl(pEMBItaReq.getDateClientReq()).equals("")) throw e;
		}
		
		try
		{
			long tTTL = DateUtil.convertToTimestampHMS(pEMBItaReq.getTtl()).getTime();
			pItaReq.setTtl((int)(tTTL / 1000));
			
		} catch (IBException e) {
			if (!StringUtil.nvl(pEMBItaReq.getTtl()).equals("")) throw e;
		}
		
		strPaymentCode = StringUtil.nvl( pEMBItaReq.getPaymentCode() );	// PaymentCode
		// The payment code is set only when non-empty, so an empty code leaves whatever value
		// pItaReq already holds.
		if ( !strPaymentCode.equals("") )
		{
			pItaReq.setPaymentCode(StringUtil.addNull( strPaymentCode ) ); 
		}
	
		fileKeys = pEMBItaReq.getAttachFileKeys();
		if(fileKeys!=null)
		{
			for(int i=0;i<fileKeys.getAttachFileCnt();i++)
			{
				strFileKey = fileKeys.getAttachFileKey().elementAt(i);
				// Carrier -1 (any) is passed for each attachment key, and keys are added in list order.
				pItaReq.addAttachFileKey(-1, StringUtil.addNull(strFileKey));
			}
		}
	
		pItaReq.setBridgeTag(pEMBItaReq.getBridgeTag());
	
		itaSlowQue = ItaQueFactory.getItaSlowQueInstance(0);
		itaFastQue = ItaQueFactory.getItaFastQueInstance(0);
		itaRealQue = ItaQueFactory.getItaRealQueInstance(0);
	
		// PRIORITY_SLOW gives tag S on the slow queue, PRIORITY_FAST gives F on the fast queue,
		// and PRIORITY_REAL gives VF on the real queue. Any other value is handled as slow. The
		// tag is set before encodePacket so that it is part of the encoded bytes.
		switch (pEMBItaReq.getPriority())									// 우선순위
		{
				case ItaConst.PRIORITY_SLOW: // Slow Queue
					pItaReq.setPriority("S");
	
		    	    ItaBuf = pItaReq.encodePacket(1000);
			    	itaSlowQue.putToTail(ItaBuf, ItaBuf.length);
				   	break;
	
				case ItaConst.PRIORITY_FAST: // Fast Queue
					pItaReq.setPriority("F");
	
		    	    ItaBuf = pItaReq.encodePacket(1000);
			    	itaFastQue.putToTail(ItaBuf, ItaBuf.length);
				   	break;
					
				case ItaConst.PRIORITY_REAL: // Real Fast Queue
					pItaReq.setPriority("VF");
	
		    	    ItaBuf = pItaReq.encodePacket(1000);
			    	itaRealQue.putToTail(ItaBuf, ItaBuf.length);
				   	break;
					
				default: // Slow Queue
					pItaReq.setPriority("S");
					
		    	    ItaBuf = pItaReq.encodePacket(1000);
			    	itaSlowQue.putToTail(ItaBuf, ItaBuf.length);
				   	break;
		}
	
		ItaBuf = null;
		
		return ( true );
	}

	
	/**
	 * Splits recipients into packets of at most MULTI_SEND_MAX_COUNT. Before each recipient is
	 * added, a full request is completed with the header, encoded, queued and cleared, and the
	 * remainder is flushed after the loop. Example: 750 used recipients flush 300 at i = 300, 300
	 * at i = 600, then 150 after the loop. Recipients with useYn false are skipped and not
	 * counted, so batch boundaries follow added recipients rather than list positions.
	 */
	private boolean enqueEmmaSendQueMulti( EMBPduItaReq pEMBItaReq, IBPduItaReq pItaReq ) throws IBException
	{
		int 		contentType = 0;
		String 		subject = null;
		String 		content = null;
		String 		callback = null;
		String 		recipientNum = null;
		String 		strPaymentCode = null;
		byte[] 		mmtBuf = null;
		
		IBFlexNIOQue itaSlowQue = null;
		IBFlexNIOQue itaFastQue = null;
		IBFlexNIOQue itaRealQue = null;	
		
		IBPduRecipientInfo pRecipientInfo = null;		
		
		EMBPduRecipientInfo 	pEMBRecipientInfo = null;
		List<String> 			changewords = null;
		EMBPduAttachMmsFileKeys fileKeys = null;
		String 					strFileKey = null;
		
		List<EMBPduRecipientInfo> recipientInfoList = pEMBItaReq.getRecipientInfoList();
		
		for(int i=0; i < recipientInfoList.size(); i++)
		{
			// Header fields are written just before each encode, because the request is cleared
			// after every flush.
			if( pItaReq.getRecipientInfoList().size() == MULTI_SEND_MAX_COUNT)
			{
				// Request Client MessageKey
			    pItaReq.setClientMsgKey(StringUtil.addNull(pEMBItaReq.getBridgeKey())); 	
			
				// Subject
				subject = StringUtil.nvl(pEMBItaReq.getSubject());				
				pItaReq.setSubject(StringUtil.addNull(subject));			
			
				// Content Type
				contentType = pEMBItaReq.getContentType();						
				pItaReq.setContentType(contentType);										
			
				// Message Content
				content = StringUtil.nvl(pEMBItaReq.getContent());				
				pItaReq.setContent(StringUtil.addNull(content));			
			
				// CallBack
				callback = pEMBItaReq.getCallback();								
				pItaReq.setCallback(StringUtil.addNull(callback));			

				// This uses the same rule as the single path. An unparsable time or TTL rethrows
				// and stops the remaining batches, while batches already put on a queue stay
				// there.
				try
				{
					long tReqTime = DateUtil.convertToTimestampHMS(pEMBItaReq.getDateClientReq()).getTime();
					pItaReq.setDateClientReq((int)(tReqTime / 1000));
					
				} catch (IBException e) {
					if (!StringUtil.nvl(pEMBItaReq.getDateClientReq()).equals("")) throw e;
				}
				
				try
				{
					long tTTL = DateUtil.convertToTimestampHMS(pEMBItaReq.getTtl()).getTime();
					pItaReq.setTtl((int)(tTTL / 1000));
					
				} catch (IBException e) {
					if (!StringUtil.nvl(pEMBItaReq.getTtl()).equals("")) throw e;
				}
				
				// PaymentCode
				strPaymentCode = StringUtil.nvl( pEMBItaReq.getPaymentCode() );	
				if ( !strPaymentCode.equals("") )
				{
					pItaReq.setPaymentCode(StringUtil.addNull( strPaymentCode ) ); 
				}
			
				// MMS 
				fileKeys = pEMBItaReq.getAttachFileKeys();
				if(fileKeys!=null)
				{
					for(int index=0;index < fileKeys.getAttachFileCnt();index++)
					{
						strFileKey = fileKeys.getAttachFileKey().elementAt(index);
						// Attachment keys are added for every batch, so each packet carries the
						// request's attachment list.
						pItaReq.addAttachFileKey(-1, StringUtil.addNull(strFileKey));
					}
				}
			
				// Bridge TAG			
				pItaReq.setBridgeTag(pEMBItaReq.getBridgeTag());
			
				itaSlowQue = ItaQueFactory.getItaSlowQueInstance(0);
				itaFastQue = ItaQueFactory.getItaFastQueInstance(0);
				itaRealQue = ItaQueFactory.getItaRealQueInstance(0);
			
				// This uses the same priority-to-queue mapping as the single path.
				switch (pEMBItaReq.getPriority())
				{
						case ItaConst.PRIORITY_SLOW: // Slow Queue
							pItaReq.setPriority("S");
			
						    mmtBuf = pItaReq.encodePacket(1000);
					    	itaSlowQue.putToTail(mmtBuf, mmtBuf.length);
						   	break;
			
						case ItaConst.PRIORITY_FAST: // Fast Queue
							pItaReq.setPriority("F");
			
						    mmtBuf = pItaReq.encodePacket(1000);
					    	itaFastQue.putToTail(mmtBuf, mmtBuf.length);
						   	break;
			
						case ItaConst.PRIORITY_REAL: // Real Fast Queue
							pItaReq.setPriority("VF");
				
						    mmtBuf = pItaReq.encodePacket(1000);
					    	itaRealQue.putToTail(mmtBuf, mmtBuf.length);
						   	break;
			
						default: // Slow Queue
							pItaReq.setPriority("S");
							
						    mmtBuf = pItaReq.encodePacket(1000);
					    	itaSlowQue.putToTail(mmtBuf, mmtBuf.length);
						   	break;
					}
			
					mmtBuf = null;
					
					// After this call the recipient count must be back below the limit; otherwise
					// the equality test above would never fire again.
					pItaReq.clear();
			}
			pEMBRecipientInfo=recipientInfoList.get(i);
			if(pEMBRecipientInfo.useYn())
			{
				recipientNum = StringUtil.addNull(pEMBRecipientInfo.getRecipientNum());
				pRecipientInfo =new IBPduRecipientInfo(); 

				// Order is the 1-based list position and continues across batches. In the 750
				// example, the first recipient of the second batch gets order 301. Skipped
				// recipients leave gaps in the numbering.
				pRecipientInfo.setRecipientOrder((i+1));
				pRecipientInfo.setRecipientNum(recipientNum); 
				
				changewords=pEMBRecipientInfo.getChangeWords();
				
				// Copies up to the first five change words in order. Further entries are ignored,
				// and an empty list adds none.
				if(changewords.size()>0) pRecipientInfo.addReplaceWords(changewords.get(0));
				if(changewords.size()>1)pRecipientInfo.addReplaceWords(changewords.get(1));	
				if(changewords.size()>2)pRecipientInfo.addReplaceWords(changewords.get(2));
				if(changewords.size()>3)pRecipientInfo.addReplaceWords(changewords.get(3));
				if(changewords.size()>4)pRecipientInfo.addReplaceWords(changewords.get(4));
				
				pItaReq.addRecipient(pRecipientInfo);
			}
		}
		
		// Flushes what is left. With no added recipients (an empty list, or all useYn false),
		// nothing is queued. A count that is an exact multiple of 300 leaves its last full batch
		// to this flush. For example, 600 recipients flush once at i = 300 and once here.
		if( pItaReq.getRecipientInfoList().size() > 0 )
		{
			// Request Client MessageKey
		    pItaReq.setClientMsgKey(StringUtil.addNull(pEMBItaReq.getBridgeKey())); 	
		
			// Subject
			subject = StringUtil.nvl(pEMBItaReq.getSubject());				
			pItaReq.setSubject(StringUtil.addNull(subject));			
		
			// Content Type
			contentType = pEMBItaReq.getContentType();						
			pItaReq.setContentType(contentType);										
		
			// Message Content
			content = StringUtil.nvl(pEMBItaReq.getContent());				
			pItaReq.setContent(StringUtil.addNull(content));			
		
			// CallBack
			callback = pEMBItaReq.getCallback();								
			pItaReq.setCallback(StringUtil.addNull(callback));			

			try
			{
				long tReqTime = DateUtil.convertToTimestampHMS(pEMBItaReq.getDateClientReq()).getTime();
				pItaReq.setDateClientReq((int)(tReqTime / 1000));
				
			} catch (IBException e) {
				if (!StringUtil.nvl(pEMBItaReq.getDateClientReq()).equals("")) throw e;
			}
			
			try
			{
				long tTTL = DateUtil.convertToTimestampHMS(pEMBItaReq.getTtl()).getTime();
				pItaReq.setTtl((int)(tTTL / 1000));
				
			} catch (IBException e) {
				if (!StringUtil.nvl(pEMBItaReq.getTtl()).equals("")) throw e;
			}
			
			
			// PaymentCode
			strPaymentCode = StringUtil.nvl( pEMBItaReq.getPaymentCode() );	
			if ( !strPaymentCode.equals("") )
			{
				pItaReq.setPaymentCode(StringUtil.addNull( strPaymentCode ) ); 
			}
		
			// MMS 
			fileKeys = pEMBItaReq.getAttachFileKeys();
			if(fileKeys!=null)
			{
				for(int index=0;index < fileKeys.getAttachFileCnt();index++)
				{
					strFileKey = fileKeys.getAttachFileKey().elementAt(index);
					pItaReq.addAttachFileKey(-1, StringUtil.addNull(strFileKey));
				}
			}
		
			// Bridge TAG			
			pItaReq.setBridgeTag(pEMBItaReq.getBridgeTag());
		
			itaSlowQue = ItaQueFactory.getItaSlowQueInstance(0);
			itaFastQue = ItaQueFactory.getItaFastQueInstance(0);
			itaRealQue = ItaQueFactory.getItaRealQueInstance(0);		
			// This uses the same priority mapping as above, and a value that matches no case goes
			// to the slow queue with tag S.
			switch (pEMBItaReq.getPriority())
			{
					case ItaConst.PRIORITY_SLOW: // Slow Queue
						pItaReq.setPriority("S");
		
					    mmtBuf = pItaReq.encodePacket(1000);
				    	itaSlowQue.putToTail(mmtBuf, mmtBuf.length);
					   	break;
		
					case ItaConst.PRIORITY_FAST: // Fast Queue
						pItaReq.setPriority("F");
		
					    mmtBuf = pItaReq.encodePacket(1000);
				    	itaFastQue.putToTail(mmtBuf, mmtBuf.length);
					   	break;
		
					case ItaConst.PRIORITY_REAL: // Real Fast Queue
						pItaReq.setPriority("VF");
			
					    mmtBuf = pItaReq.encodePacket(1000);
				    	itaRealQue.putToTail(mmtBuf, mmtBuf.length);
					   	break;
		
					default: // Slow Queue
						pItaReq.setPriority("S");
						
					    mmtBuf = pItaReq.encodePacket(1000);
				    	itaSlowQue.putToTail(mmtBuf, mmtBuf.length);
					   	break;
			}
		
			mmtBuf = null;
		}
		return true;	
	}
}
