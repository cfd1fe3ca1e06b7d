/*
 * Turns a failed request into failure reports, one per recipient, and queues them. A request
 * without a bridge tag gets an ITA report (type 1003) on the report queue for the DB index in its
 * ITA tag. A request with a bridge tag gets an exchange MT report (type 2) on the bridge report
 * queue named by that report's bridge id. The constructor builds the per-DB queues that
 * processFail indexes into. PDUs that are not IBPduItaReq are only logged.
 */
package ib.ita.worker.helper;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.DateUtil;
import ib.ita.tag.ItaTag;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.ita.IBPdu;
import ib.pdu.ita.IBPduItaReportReq;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.ita.IBPduRecipientInfo;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailProcessor {
	static final Logger logger = LoggerFactory.getLogger(FailProcessor.class);

	/**
	 * Indexed by DB index: entry i is the ITA report queue for DB i, so its size equals dbCount.
	 */
	private ArrayList<IBFlexNIOQue> reportQueList = new ArrayList<IBFlexNIOQue>();
	private IBFlexNIOQue ebReportQue = null;
	/**
	 * One report object is reused for every recipient and call; processFail clears it once per
	 * call and sets its fields again before each encode.
	 */
	private IBPduItaReportReq pItaReportReq = new IBPduItaReportReq();
	private int dbCount = 1;

	public FailProcessor(int dbCount, boolean cfUseBridge) throws IBException {
		this.dbCount = dbCount;
		//인증 결과를 ITA쪽으로 보고하는 Report Queue를 같은 DB번호끼리 묶음
		for(int i=0;i<this.dbCount;i++) {
			IBFlexNIOQue reportQue = ItaQueFactory.getItaRptQueInstance(i);
			reportQueList.add(reportQue);
		}
		//Que 연동 Bridge정의가 있는 경우
		if(cfUseBridge) {
			// With the bridge enabled the field holds the BR2 queue after construction;
			// processFail replaces it per report with the queue for that report's bridge id.
			ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR1");
			ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR2");
		}
	}

	public void processFail(IBPdu pdu, String ResCode, String strRsId) throws IBException {
		long curTime = 0;
		// Defaults to 0, so a request without an ITA tag, or with a tag whose DB index does not
		// parse, reports to queue 0.
		int dbIndex = 0;
		
		pItaReportReq.clear();
		// The result time is taken in epoch milliseconds.
		curTime = System.currentTimeMillis();  
		
		logger.debug("class name={}",pdu.getClass().getName());
		
		// IBPR에 대한 Report code 전달
		if( pdu instanceof IBPduItaReq) {
			//BridgeTag가 없으면 ITA로 부터 수신한 메소지에 대한 응답, BridgeTag가 있으면 MMB로 부터 수신한 메소지에 대한 응답
			if( ( (IBPduItaReq)pdu ).getBridgeTag() == null ) {
				Vector<IBPduRecipientInfo> riList = ((IBPduItaReq)pdu).getRecipientInfoList();

				for(int i=0; i<riList.size(); i++) {
					IBPduRecipientInfo info = riList.elementAt(i);

					//보고서 pdu body 정보 설정 //////////////////////////////////////////////////////////////////////////////////////
					pItaReportReq.setReportType( 1003 ); 
					pItaReportReq.setItaReportCodeIB(ResCode);
					pItaReportReq.setRsId(strRsId);
					pItaReportReq.setClientMsgKey( ((IBPduItaReq)pdu).getClientMsgKey() );
					pItaReportReq.setRecipientOrder(info.getRecipientOrder());
					pItaReportReq.setRecipientNum(info.getRecipientNum());
					pItaReportReq.setDateRslt(curTime);
					pItaReportReq.setItaTag(((IBPduItaReq)pdu).getItaTag());
					//ResultQue로 보내기 위한 설정
					if(pItaReportReq.getItaTag() != null) {
						try {
							ItaTag itaTag = ItaTag.getItaTagFromJson(pItaReportReq.getItaTag().getString(true));
							dbIndex = Integer.parseInt(itaTag.getDbIndex());
						} catch (Exception e) {
							dbIndex = 0;
						}
					}
					//Report패킷을 해당 Result Queue에 넣는다.
					byte[] sendBuf = pItaReportReq.encodePacket();
					// For example, with dbCount 2 and a tag DB index of "1" the report goes to the
					// second queue; an index of 2 or more makes get throw
					// IndexOutOfBoundsException.
					reportQueList.get(dbIndex).putToTail(sendBuf, sendBuf.length);
				}

			}else {
				Vector<IBPduRecipientInfo> riList = ((IBPduItaReq)pdu).getRecipientInfoList();
				for(int i=0; i<riList.size(); i++) {
					IBPduRecipientInfo info = riList.elementAt(i);
					String bridgeTag = ((IBPduItaReq)pdu).getBridgeTag().getString(true);

					//EMB exchange 보고서 set /////////////////////////////////////////////////////////////////////////////////////	
					EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();
					pMMBMtReportReq.setReportType(2);
					pMMBMtReportReq.setMtReportcode(ResCode);
					// A single recipient gets order 0; with three recipients the orders are 1, 2
					// and 3.
					if(riList.size() == 1) {
						pMMBMtReportReq.setRecipientOrder(0);
					}else {
						pMMBMtReportReq.setRecipientOrder(i+1);
					}
					pMMBMtReportReq.setRecipientNum(info.getRecipientNum().getString(true));
					pMMBMtReportReq.setCarrier(0);
					pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString("yyyyMMddHHmmss")); 
					pMMBMtReportReq.setDateRslt(DateUtil.convertToString(new Timestamp(curTime), "yyyyMMddHHmmss"));
					pMMBMtReportReq.setDateMtReport("");
					pMMBMtReportReq.setBridgeKey(((IBPduItaReq)pdu).getClientMsgKey().getString(true));
					pMMBMtReportReq.setBridgeTag(bridgeTag);
					
					ByteBuffer buf = pMMBMtReportReq.encode();
					
					// Throwing here stops the loop, so recipients earlier in the list are already
					// queued and later ones get no report.
					if(buf == null || buf.remaining() <= 0 ) {
						throw new PduException(" Pdu is null!!!");
					}
					//EB_REPORT_QUE에 push
					ebReportQue = BridgeQueFactory.getBridgeReportQueInstance(pMMBMtReportReq.getBridgeId());
					ebReportQue.putToTail(buf.array(), buf.array().length);
				}
			}
		}
	}
}
