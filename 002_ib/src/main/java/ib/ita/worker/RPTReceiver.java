/*
 * Runs a receiver thread that holds one authenticated session to the immg server and moves each
 * report it reads into a local queue. init parses the ip:port target, builds the network handler
 * and collects one report queue per configured DB index. run then loops, and while this node is
 * the working HA side it calls connectMMG, which does connect, public-key request, authority
 * request and result check in that order. Once connected, receiveReport and sendPing alternate.
 * Each report found is routed by its bridge tag either to a per-DB queue or to a bridge queue, and
 * both paths acknowledge it on the same connection. The pdu fields and the connected flag are
 * shared by these methods as run drives them.
 */
package ib.ita.worker;

import com.google.gson.JsonElement;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.ita.controller.Controller;
import ib.ita.main.ITA;
import ib.ita.net.IBNetRecvHandler;
import ib.ita.tag.ItaTag;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.ita.IBPduAuthClientReq;
import ib.pdu.ita.IBPduAuthClientRes;
import ib.pdu.ita.IBPduItaReportReq;
import ib.pdu.ita.IBPduItaReportRes;
import ib.pdu.ita.IBPduPublicKeyRes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * 프로그램 개요 : 집계사로부터의 리포트를 수신하여 큐에 전달한다.
 *
 * 세부기능 설명 :
 * 1. 연결설정: ip:port 로 immg 서버에 접속하여 공개키 요청 및 인증을 수행한다.
 * 2. 리포트 전송 : 수신된 리포트를 전환 큐에 담아둔다.
 *
 * </PRE>
 */
public class RPTReceiver extends IBNetThread {

    static final Logger logger = LoggerFactory.getLogger(RPTReceiver.class);

    /**
     * One queue per DB index, filled in init for indexes 0 up to db.count-1. saveToReportQue picks
     * an entry by the dbIndex carried in the report's tag, and getQueListSizeByAsync sums their
     * sizes.
     */
    private ArrayList<IBFlexNIOQue> reportQueList = new ArrayList<IBFlexNIOQue>();

    private boolean useIta = false;

    /**
     * Number of DB-indexed report queues, read from db.cf in init; it sets how many entries
     * reportQueList gets.
     */
    private int cfDbCount = 0;

    /**
     * Last pdus of the handshake and report exchange, shared between methods: requestAuthority
     * reads pPublicKeyRes, so requestPublicKey must set it first, and sendAck reads the
     * pItaReportReq its caller has just stored.
     */
    private IBPduPublicKeyRes pPublicKeyRes = null;
    private IBPduAuthClientReq pAuthClientReq = null;
    private IBPduAuthClientRes pAuthClientRes = null;
    private IBPduItaReportReq pItaReportReq= null;
    private IBPduItaReportRes pItaReportRes = null;

    /**
     * Built in init, so it is null until init has run; shutdown checks for that.
     */
    private IBNetRecvHandler netHandler = null;

    /**
     * Session key made by the cipher wrapper in requestAuthority and set on netHandler with the
     * crypto method; it is replaced on each reconnect.
     */
    private byte[] sk = null;

    /**
     * Millisecond timestamps. sendPing sends a ping only when currPing - lastPing reaches
     * cfPingInterval, and lastPing is reset on each outer pass, after each ping and after each
     * stored report, so a steady flow of reports keeps pings from being sent.
     */
    private long lastPing = 0L;
    private long currPing = 0L;

    /**
     * Set from bridge.acceptor.use in readITACF; only the exact string "1" turns it on.
     */
    private boolean cfUseEbReport = false;
    /**
     * Reassigned in saveToBridgeReportQue to the queue for each report's bridge id.
     */
    IBFlexNIOQue ebReportQue = null;

    public RPTReceiver() {

    }

    public RPTReceiver(ThreadGroup tg, String name) {
    	super(tg, name);
    }

    public void setUseIta(boolean useIta) {
        this.useIta = useIta;
    }

    /**
     * Must run before run. It reads the ita config, takes db.count from db.cf (falling back to
     * ConfigConst.DEFAULT_DB_COUNT), and splits ipPort on the colon, e.g. "host:7000" gives rsIP
     * "host" and rsPort 7000.
     */
    @Override
    public void init(String ipPort) throws IBException {
        super.init();

        // Runs first so cfUseEbReport is known before the bridge queue step at the end of init.
        readITACF();

        // db 갯수 읽어서 지정
        IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
        cfDbCount = dbConf.getInt("db.count", ConfigConst.DEFAULT_DB_COUNT);

        // Any failure while splitting, parsing the port or building the handler becomes a
        // NetException naming the host and port fields as they stand at that moment.
        try {
            // ip:port 를 콜론으로 나눠서 처리한다.
            String div[] = StringUtil.split(ipPort, ":", true);
            rsIP = div[0];
            rsPort = Integer.parseInt(div[1]);

            netHandler = new IBNetRecvHandler(rsIP, rsPort);
        } catch (IOException e) {
            throw new NetException(this.threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
        } catch (Exception e) {
            throw new NetException(this.threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
        }

        // Queue i serves DB index i; saveToReportQue relies on this list order when it looks up a
        // queue by dbIndex.
        for (int i = 0; i < cfDbCount; i++) {
            IBFlexNIOQue reportQue = ItaQueFactory.getItaRptQueInstance(i);
            reportQueList.add(reportQue);
        }
        
        // The bridge report queues are looked up only when the bridge acceptor is enabled;
        // saveToBridgeReportQue still fetches its own queue per report by bridge id.
        if(cfUseEbReport) {
        	// EMBP 리포트 큐
        	ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR1");
        	ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR2");
        	

        }
    }

    /**
     * Reads bridge.acceptor.use from itaConf with default "0"; any exception is rewrapped as
     * SysException, which makes init fail.
     */
    private void readITACF() throws IBException {
        try {
            this.cfUseEbReport = itaConf.get("bridge.acceptor.use", "0").equals("1")? true: false;
        }catch(Exception e) {
            throw new SysException(e.getMessage(), e);
        }
    }

    /**
     * immg 공개키 요청
     * @return
     * @throws IBException
     */
    private boolean requestPublicKey() throws IBException {

        // 공개키 요청
        netHandler.requestPublicKey();
        logger.debug("public key request ok.");

        // 공개키 수신
        pPublicKeyRes = netHandler.receivePublicKey();
        logger.debug("public key response ok.");
        // Returns true on every path that does not throw; failures reach connectMMG only as
        // exceptions.
        return true;
    }

    /**
     * immg 인증
     * @return
     * @throws IBException
     */
    private boolean requestAuthority() throws IBException {

        // The server's public key, random value and server time from the public-key response feed
        // the signed string below.
        byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
        int randomValue = pPublicKeyRes.getRandomValue();
        int serverTime = pPublicKeyRes.getServerTime();

        logger.debug("received random value: {}", randomValue);
        logger.debug("received server time : {}", serverTime);
        logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

        // client 의 전송내용을 암호화 처리
        String strCI_RV_ST = this.cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
        // The signed string is the auth id, random value and server time joined by underscores,
        // e.g. id "A1", random 42 and time 1700 give "A1_42_1700".
        logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

        // The wrapper is set up with the client's auth key buffer, the server key and the key
        // size, then builds the digital envelope from which the session key, its encrypted form
        // and the signed string are read.
        IBCipherWrapper cipherWrapper = new IBCipherWrapper();
        cipherWrapper.init(this.cfAuthKeyBuffer, aoPubKey, Controller.auCryptoKeySize);
        cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

        // The plain session key is set on netHandler before sendAuth, so the handler already has
        // it when the auth exchange runs.
        sk = cipherWrapper.getSK();
        netHandler.setCryptoInfo(sk, Controller.auCryptoMethod);
        logger.debug("plain sk length: {}", sk.length);

        byte[] encSK = cipherWrapper.getEncSK();
        byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

        // 인증 패킷 생성
        pAuthClientReq = new IBPduAuthClientReq(sk);
        // The packet's symmetrical-key field carries encSK; the plain sk goes only to the
        // constructor.
        pAuthClientReq.setSymmetricalKey(encSK);
        pAuthClientReq.setClientId(this.cfAuthId);
        pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
        pAuthClientReq.setCryptoMethod((short)Controller.auCryptoMethod);
        pAuthClientReq.setCryptoKeySize((short)Controller.auCryptoKeySize);
        // Session type, pdu version and ita version are fixed strings sent with every auth
        // request.
        pAuthClientReq.setSessionType("MTR");
        pAuthClientReq.setPduVersion("1.48");
        pAuthClientReq.setItaVersion("Version 1.1.4");
        pAuthClientReq.setSessionCharset(this.cfGwCharset);

        // 인증 패킷 전송 및 수신
        netHandler.setPAuthClientReq(pAuthClientReq);
        // The request is stored on netHandler before sendAuth; receiveAuth then leaves the
        // response on the handler for checkResult to read.
        netHandler.sendAuth();

        logger.debug("auth_client_req send ok.");

        netHandler.receiveAuth();

        logger.debug("auth_client_res receive ok.");

        return true;
    }

    /**
     * IB G/W 인증 결과 코드 확인
     * @return
     * @throws IBException
     */
    private boolean checkResult() throws IBException {
        boolean ret = false;

        int iResCode = 0;

        pAuthClientRes = netHandler.getPAuthClientRes();
        iResCode = pAuthClientRes.getAuthClientRes();

        // Only code 1000 yields true; every other code throws SysException with a reason chosen by
        // code, so connectMMG gets a result from here only on success.
        switch (iResCode) {
            case 1000:
                logger.info("immg server[{}][{}] connection is established, code: {}", rsIP, rsPort, iResCode);
                ret = true;
                break;
            case 1001:
                throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[no id], code: " + iResCode);
            case 1002:
                throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[auth fail], code: " + iResCode);
            case 1003:
                throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[server fail], code: " + iResCode);
            default:
                throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[etc fail], code: " + iResCode);
        }

        return ret;
    }


    /**
     * Tries up to cfMmgpMaxRetryCnt times, counting in rsCurRetryCount, which goes back to 0 only
     * on success. If the count has already reached the maximum, no try is made and the method goes
     * straight to the shutdown step below.
     */
    public boolean connectMMG() {
        boolean ret = false;

        while (rsCurRetryCount < this.cfMmgpMaxRetryCnt) {

            logger.info("immg server connect try count current[{}], max[{}]", rsCurRetryCount + 1, this.cfMmgpMaxRetryCnt);

            try {
                // Checked at the start of each try so a shutdown during retry sleeps stops further
                // tries; the finally block still closes the handler on this return.
                if(ITA.isShutdown) {
                    // shutdown !!!
                    return false;
                }

                // connect to immg
                if (!isConnectedMMG) {
                    // The finally block clears isConnectedMMG after each failed try, so each retry
                    // opens a new connection, passing a timeout argument of 30000.
                    isConnectedMMG = netHandler.connect(30000);
                }
                logger.debug("immg server connect success.");

                // request immg public key
                requestPublicKey();

                // request immg authority
                requestAuthority();

                // check for request result
                ret = checkResult();

                if(ret) {
                    rsCurRetryCount = 0;
                    break;
                } else {
                    ++rsCurRetryCount;
                }
            } catch(NetException e) {
                // Each exception type is handled the same way: count the try, log the root cause
                // and wait cfRetryInterval before the next try.
                ++rsCurRetryCount;
                ret = false;
                logger.error("NetException occurred when processing connect IB G/W", e.getRootCause());
                ThreadUtil.sleep(this.cfRetryInterval);
            } catch(PduException e) {
                ++rsCurRetryCount;
                ret = false;
                logger.error("PduException occurred when processing connect IB G/W", e.getRootCause());
                ThreadUtil.sleep(this.cfRetryInterval);
            } catch(SysException e) {
                ++rsCurRetryCount;
                ret = false;
                logger.error("SysException occurred when processing connect IB G/W", e.getRootCause());
                ThreadUtil.sleep(this.cfRetryInterval);
            } catch(IBException e) {
                ++rsCurRetryCount;
                ret = false;
                logger.error("IBException occurred when processing connect IB G/W", e.getRootCause());
                ThreadUtil.sleep(this.cfRetryInterval);
            } finally {
                // On any failed try the half-open session is closed, so the next try starts again
                // from connect.
                if(!ret) {
                    this.isConnectedMMG = false;
                    netHandler.close();
                }
            }
        }

        // Once all tries fail, ITA.isShutdown is set, which makes run and every later connectMMG
        // call stop.
        if(!ret) {
            logger.error("connect to the immg server fails, The Ita will be terminated immediately.");
            ITA.isShutdown = true;
        }

        return ret;
    }

    /**
     * Only closes the handler; it does not set ITA.isShutdown or interrupt the thread.
     */
    public void shutdown() {
    	if (this.netHandler != null) {
    		this.netHandler.close();
    	}
        logger.info("showdown is ok.");
    }


	/**
	 * MMG로부터 메시지를 받기 위해 기다리다가 메시지 수신 시 QUE에 담음.
	 */
	@Override
	public void run() {

        int iCnt = 0;

        logger.debug("running normally...");

        // The outer loop keeps the thread alive across reconnects: each pass checks shutdown and
        // the HA flag, connects if needed, then runs the inner receive loop until the session
        // drops or this node stops working.
        RPTFLOW:
        while (!isInterrupted()) {

        	// 나 살아있다~ 마킹!!!
            this.refreshLastWorkTime();

			// 서비스 정지 요청 확인
        	if(ITA.isShutdown) {
        		logger.info("shutdown now...");
        		break;
        	}

        	// While this node is not the active HA side, the thread only sleeps and never
        	// connects; it keeps refreshing its work time so it is still seen as alive.
        	// A session left from the active time is closed, or the gateway would hand it reports nobody reads.
        	if (!ITA.doWork) {
    			logger.debug("HA not doWorking...");
        		if (isConnectedMMG) {
        			this.isConnectedMMG = false;
        			netHandler.close();
        		}
        		ThreadUtil.sleep(this.cfRetryInterval);
                continue;
        	} else {
                  if (!isConnectedMMG) {
                      // A false connectMMG means either a shutdown was requested or every retry
                      // failed and ITA.isShutdown was set, so run ends here instead of trying
                      // again.
                      if (!connectMMG()) {
                          logger.info("disconnected NET...");
                          break RPTFLOW;
                      }
                  }
        	}

            // Reset on each outer pass so the ping interval is measured from the start of this
            // receive loop.
            lastPing = System.currentTimeMillis();

            // 데이터 수신 처리
            NETFLOW:
            while (isConnectedMMG && ITA.doWork) {

                // 나 살아있다~ 마킹!!!
                this.refreshLastWorkTime();

    			// 서비스 정지 요청 확인
            	if(ITA.isShutdown) {
            		logger.info("shutdown now...");
            		break NETFLOW;
            	}

            	// data receive
            	iCnt = this.receiveReport();

            	// 0: nodata or success, -1: error
            	if (iCnt < 0) {
            		// After a NetException the session is already closed and the outer loop
            		// reconnects; after other errors isConnectedMMG stays true, so the outer loop
            		// re-enters this loop on the same session.
            		break NETFLOW;
            	}

                // nodata or success
                if ((iCnt == 0) && !sendPing()) {
                    this.isConnectedMMG = false;
                    netHandler.close();
                    break NETFLOW;
                }
            }
        }
    }

    /**
     * 연결체크 패킷 전송
     */
    private boolean sendPing() {
        boolean ret = false;
        int iret = -1;

        try {
            currPing = System.currentTimeMillis();

            // ping interval 시간이 넘으면 ping 패킷 전송
            if ((currPing - lastPing) >= this.cfPingInterval ) {
                // Before the interval has passed nothing is sent and true is returned, e.g. with
                // cfPingInterval 30000 and lastPing 1000, a call at 20000 sends nothing and a call
                // at 31000 sends a ping.
                iret = netHandler.iping();
                // For the second code checked here the handler holds a report, which is routed by
                // its bridge tag and acknowledged as in receiveReport; any other return value
                // still counts as a good ping.
                if (iret == 16908304) {
                    logger.debug("immg ping alived...");
                } else if (iret == 16908297) {
                    pItaReportReq = netHandler.getPItaReportReq();
                    if(pItaReportReq != null) {
                        if(pItaReportReq.getBridgeTag() == null) {
                            this.saveToReportQue();
                        } else {
                            this.saveToBridgeReportQue();
                        }
                    }
                }
                ret = true;
                lastPing = System.currentTimeMillis();
            } else {
                ret = true;
            }
        } catch(NetException e) {
        	// Errors are logged only when no shutdown is in progress, so a stop does not fill the
        	// log with error lines.
        	if (!ITA.isShutdown) {
        		logger.error("NetException occurred when processing ping", e.getRootCause());
        	}
            ret = false;
        } catch(SysException e) {
        	if (!ITA.isShutdown) {
        		logger.error("SysException occurred when processing ping", e.getRootCause());
        	}
            ret = false;
        } catch(Exception e) {
        	if (!ITA.isShutdown) {
        		logger.error("Exception occurred when processing ping", e);
        	}
            ret = false;
        }

        return ret;
    }

    /**
     * 전문 수신
     */
    private int receiveReport() {
        // Returns 1 when a report was queued and acknowledged, 0 when nothing usable came in, and
        // -1 on an error.
        int iCnt = 0;
        String strClientMsgKey = "";

        try {
            boolean ret = netHandler.receive();
            logger.debug("report receive result: {}", ret);

            // A false receive, or one that left no report pdu on the handler, counts as no data,
            // which lets run try a ping.
            if (!ret || netHandler.getPItaReportReq() == null) {
                return 0;
            }

            // 수신 처리 - receive는 성공! not null 체크
            pItaReportReq = netHandler.getPItaReportReq();
            // The key is read here so the error logs below can name the report being handled.
            strClientMsgKey = pItaReportReq.getClientMsgKey().getString(true);
            
            if (pItaReportReq.getBridgeTag() == null) {
            	iCnt = this.saveToReportQue();
            } else {
            	iCnt = this.saveToBridgeReportQue();
            }
            

            // receive success!
            lastPing = System.currentTimeMillis();
        } catch(NetException e) {
        	if (!ITA.isShutdown) {
        		logger.error("NetException occurred when receiving ITA report packet {}/Key={}", e.getRootCause(), strClientMsgKey);
        	}
            // Only a network error closes the session; SysException and other errors leave it
            // open.
            this.isConnectedMMG = false;
            netHandler.close();
            iCnt = -1;
        } catch(SysException e) {
        	if (!ITA.isShutdown) {
        		logger.error("SysException occurred when receiving ITA report packet {}/Key={}", e.getRootCause(), strClientMsgKey);
        	}
        	iCnt = -1;
        } catch(Exception e) {
        	if (!ITA.isShutdown) {
        		logger.error("Exception occurred when receiving ITA report packet {}/Key={}", e, strClientMsgKey);
        	}
        	iCnt = -1;
        	if(pItaReportReq != null) pItaReportReq.printError();
        }

        return iCnt;
    }

    /**
     * 전문 리포트 큐에 적재
     * @return
     */
    private int saveToReportQue() throws NetException, SysException, IBException {
        int iCnt = 0;
        int reportType = -1;
        String logHead = "";
        String strClientMsgKey = "";
        String strRsId = "";
        int dbIndex = -1;
        ItaTag itaTag = null;

        String userKey  = null;
        String appUserId = null;


        // The byte buffer from getSendBuf is what goes onto the DB queue unchanged.
        byte[] recvBuf = pItaReportReq.getSendBuf();
        reportType = pItaReportReq.getReportType();
        strClientMsgKey = StringUtil.addNull(pItaReportReq.getClientMsgKey().getString(true));
        strRsId = pItaReportReq.getRsId();

        // ** 전환테이블을 위한 별도 DB 에 데이터 적재 분기 처리
        try {
            // The ita tag JSON gives the DB index and, from its ita_extra object, the optional
            // user_key and app_user_id used only in the log line. An index outside 0 to size-1
            // falls back to 0, e.g. index 3 with db.count 2 goes to queue 0, and any error in this
            // block also resets the index to 0.
            itaTag = ItaTag.getItaTagFromJson(pItaReportReq.getItaTag().getString(true));
            dbIndex = Integer.parseInt( itaTag.getDbIndex() );
            if (dbIndex < 0 || dbIndex >= this.reportQueList.size()) dbIndex = 0;

            JsonElement userKeyJsonElement = itaTag.getIta_extra().get("user_key");
            if (userKeyJsonElement != null) {
                userKey = StringUtil.nvl(userKeyJsonElement.getAsString() );
            }

            JsonElement appUserIdJsonElement = itaTag.getIta_extra().get("app_user_id");
            if (appUserIdJsonElement != null) {
                appUserId = StringUtil.nvl(appUserIdJsonElement.getAsString() );
            }
        } catch(Exception e) {
            logger.error("Exception occurred.", e);
            dbIndex = 0;
        }

        // Only report type 1003 is accepted; any other type throws PduException before anything is
        // queued or acknowledged.
        switch (reportType) {
            case 1003: // MT case
            	logHead = "TALK";
                // 인입할 데이터가 없는 것에 대한 예외처리
                if (recvBuf == null || recvBuf.length <= 0) throw new PduException(this.threadName + " Pdu is null!!!");

                logger.debug("dbIndex: {}", dbIndex);
                // An index outside db.count was set to 0 above, so reportQueList.get stays in bounds.
                if(this.reportQueList.get(dbIndex) == null) throw new SysException("Invalid DB Index: " + dbIndex);

                IBFlexNIOQue rptQue = this.reportQueList.get(dbIndex);
                // The report is queued before the ack is sent, so a queue failure raises
                // SysException and no ack goes back.
                try {
                    rptQue.putToTail(recvBuf, recvBuf.length);
                } catch(Exception e) {
                    throw new SysException(e);
                }

				 // dateRslt is read as epoch milliseconds and formatted in the default time zone
				 // for the log, e.g. 0 shows as 1970-01-01 00:00:00 when that zone is UTC.
				 Calendar calendar = Calendar.getInstance();
				 calendar.setTimeInMillis(pItaReportReq.getDateRslt());
				 java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				 String formattedTime = formatter.format(calendar.getTime());

                // A recipient number of "<empty>" is logged as blank; any other value is passed
                // through hidePersonalInfo_r first.
                logger.info("{} RSLT: {}/{}/{}/userKey={}/appUserId={}/dateRslt={}/{}",
                		logHead,
				 		pItaReportReq.getClientMsgKey().getString(true),
                        pItaReportReq.getItaReportCodeIB(),
                        (pItaReportReq.getRecipientNum().getString(true).equals("<empty>"))? "" : hidePersonalInfo_r(pItaReportReq.getRecipientNum().getString(true)),
                        userKey,
                        appUserId,
                        formattedTime,
                        pItaReportReq.getRsId()
     			);
                
                // The ack carries the rsId and client key of this report and is sent only after
                // the queue put succeeded.
                this.sendAck(reportType, strRsId, strClientMsgKey);
                
                iCnt = 1;
                
                break;
            default:
                throw new PduException(this.threadName + " invalid report type: " + reportType);
        }
        
        return iCnt;
    }

    /**
     * 전문 리포트 큐에 적재 - bridge 전문인 경우
     * @return
     */
    private int saveToBridgeReportQue() throws NetException, SysException, IBException {
        int iCnt = 0;
        int reportType = -1;
        int mmbpReportType = -1;
        String logHead = "";
        String strClientMsgKey = "";
        String strRsId = "";
        int dbIndex = -1;
        ItaTag itaTag = new ItaTag(0);

        String userKey  = null;
        String appUserId = null;


        // Unlike the DB path, no ita tag is parsed here; only the bridge tag decides where the
        // report goes.
        reportType = pItaReportReq.getReportType();
        strClientMsgKey = StringUtil.addNull(pItaReportReq.getClientMsgKey().getString(true));
        strRsId = pItaReportReq.getRsId();


        // As on the DB path, only type 1003 is handled; it is rewritten as a bridge MT report with
        // report type 2 and carrier 10000.
        switch (reportType) {
            case 1003: // MT case
            	logHead = "ITA";
            	mmbpReportType = 2;		// 리포트를 메시지 브릿지 전문타입으로 변환
            	
            	// EMBPDU 변환
            	String bridgeTag = pItaReportReq.getBridgeTag().getString(true);
            	EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();
                pMMBMtReportReq.setBridgeTag( bridgeTag );
                pMMBMtReportReq.setReportType(mmbpReportType);
                pMMBMtReportReq.setMtReportcode(pItaReportReq.getItaReportCodeIB());
                pMMBMtReportReq.setRecipientOrder(pItaReportReq.getRecipientOrder());
                pMMBMtReportReq.setRecipientNum(pItaReportReq.getRecipientNum().getString(true));
                pMMBMtReportReq.setCarrier(10000);
                pMMBMtReportReq.setRsId(pItaReportReq.getRsId());
                // dateSent is stamped with the local time of conversion, while dateRslt keeps the
                // report's own result time; both use the yyyyMMddHHmmss pattern.
                pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString("yyyyMMddHHmmss")); 
                java.sql.Timestamp dateRsltStamp = new java.sql.Timestamp(pItaReportReq.getDateRslt());
                pMMBMtReportReq.setDateRslt(DateUtil.convertToString(dateRsltStamp, "yyyyMMddHHmmss"));
                // The report's client message key becomes the bridge key, so the bridge side can
                // match the result to its message.
                pMMBMtReportReq.setBridgeKey(pItaReportReq.getClientMsgKey().getString(true));
                
                // 인입할 데이터가 없는 것에 대한 예외처리

                ByteBuffer buf = pMMBMtReportReq.encode();
            	// An encode with no remaining bytes stops here with PduException, before any queue
            	// is chosen or ack sent.
            	if (buf == null || buf.remaining() <= 0) throw new PduException(this.threadName + " Pdu is null!!!");
                
                // The target queue is chosen per report from getBridgeId of the converted pdu.
                ebReportQue = BridgeQueFactory.getBridgeReportQueInstance(pMMBMtReportReq.getBridgeId());
                
                try {
                	ebReportQue.putToTail(buf.array(), buf.array().length);
                } catch(Exception e) {
                    throw new SysException(e);
                }

                logger.debug("bridgeTag = {}", bridgeTag);
				
				// userKey and appUserId are not read on this path, so they log as null, and the
				// last field shows 0 because dbIndex stays -1.
				logger.info("{} RSLT: ({})/{}/{}/{}/{}/{}/{}/{}/{}",
						logHead,
 				 		pMMBMtReportReq.getBridgeId(),
 				 		pItaReportReq.getClientMsgKey().getString(true),
                        pItaReportReq.getItaReportCodeIB(),
                        (pItaReportReq.getRecipientNum().getString(true).equals("<empty>"))? "" : hidePersonalInfo_r(pItaReportReq.getRecipientNum().getString(true)),
                        userKey,
                        appUserId,
                        pItaReportReq.getDateRslt(),
     				 	pItaReportReq.getRsId(),
						(dbIndex > 0 ? dbIndex:0 )
     			);
				
                // Sent after the bridge queue put succeeded, with the same rsId and key as on the
                // DB path.
                this.sendAck(reportType, strRsId, strClientMsgKey);
                
                iCnt = 1;
                
                break;
            default:
                throw new PduException(this.threadName + " invalid report type: " + reportType);
        }
        
        return iCnt;
    }

    /**
     * ACK 전달
     * @param reportType
     */
    private boolean sendAck(int reportType, String strRsId, String strClientMsgKey) throws NetException, SysException, IBException {

    	// ACK 전송
        pItaReportRes = new IBPduItaReportRes();
        // The ack always carries result code 1000; a failure earlier in the report path throws
        // before this method is reached.
        pItaReportRes.setItaResCode(1000);
        pItaReportRes.setRsId(strRsId);
        pItaReportRes.setClientMsgKey(strClientMsgKey);
        
        byte[] sendBuf = pItaReportRes.encodePacket();

        // 전달
        netHandler.send(sendBuf);
        logger.debug("send report ack success");

        // 수신 후처리 콜백 호출
        try {
            // callback call : doAfterReceive()
            if (reportType == 1003 && this.callbackManager.getUseItaCallback() ) {
                // The callback runs only for type 1003 when the callback manager enables it, after
                // the ack has gone out; its errors are logged and swallowed, so they never undo
                // the ack or the queued report. Carrier is passed as 10000, as on the bridge path.
                itaCallback.doAfterReceive(pItaReportReq.getClientMsgKey().getString(true)
                        , pItaReportReq.getRecipientOrder()
                        , pItaReportReq.getRecipientNum().getString(true)
                        , pItaReportReq.getItaReportCodeIB()
                        , 10000
                        , pItaReportReq.getDateRslt()
                 );
            }
        } catch(Exception e) {
            logger.error("Exception occurred when processing ITA Report callback doAfterReceive() {}/Key={}", e, strClientMsgKey);
        }

        logger.debug("ITA Report callback doAfterReceive() success.");

        return true;
    }

    /**
     * 전환 큐 리스트 데이터량 조회
     * @return
     */
    private int getQueListSizeByAsync() {
        // Sum of getSizeByAsync over the DB report queues only; no bridge queue is counted.
        int sum = 0;

        for (int i = 0; i < this.reportQueList.size(); i++) {
            sum += this.reportQueList.get(i).getSizeByAsync();
        }

        return sum;
    }
}
