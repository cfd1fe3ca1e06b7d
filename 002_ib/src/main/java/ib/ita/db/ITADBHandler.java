/*
 * Reads pending rows from the configured database, turns each one into a send request, and hands
 * the results to in-memory queues. getDBHandler picks the DBMS-specific subclass from db.cf and
 * calls init, which creates the callback, block, duplicate and TPS helpers and the one reference
 * object reused for every row, so init must run before processIta. processIta opens a transaction
 * and selects rows through the subclass's selectItaTran. processItaTran then checks and builds
 * each row and adds a status update to a batch. Every 100 rows, and once at the end,
 * flushBatchDBAndQue executes and commits that batch, then sends successes to the send queue
 * through enqueSuccess and failures to this handler's report queue through enqueFail.
 */
package ib.ita.db;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBRefObject;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.constant.IBConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.ita.block.BlockFacade;
import ib.ita.block.DupMsgChecker;
import ib.ita.block.DupMsgCheckerFactory;
import ib.ita.block.TpsController;
import ib.ita.block.TpsControllerFactory;
import ib.ita.callback.IBATTCallback;
import ib.ita.callback.IBCallbackManager;
import ib.ita.callback.IBITACallback;
import ib.ita.constant.ItaConst;
import ib.ita.controller.Controller;
import ib.ita.db.db2.DB2ITADBHandler;
import ib.ita.db.mariadb.MariaDBITADBHandler;
import ib.ita.db.mssql.MSSQLITADBHandler;
import ib.ita.db.mysql.MySQLITADBHandler;
import ib.ita.db.oracle.OracleITADBHandler;
import ib.ita.db.postgresql.PostgreSQLITADBHandler;
import ib.ita.db.tibero.TiberoITADBHandler;
import ib.ita.main.ITA;
import ib.ita.tag.Attachment;
import ib.ita.tag.ItaTag;
import ib.ita.tag.KkoBtnParser;
import ib.ita.tag.KkoImgInfo;
import ib.ita.vo.ItaTranVO;
import ib.ita.worker.helper.FailProcessor;
import ib.pdu.ita.IBPduItaReportReq;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.ita.IBPduRecipientInfo;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for the per-DBMS handlers: subclasses supply the SQL-specific steps through the abstract
 * methods, while this class owns the row loop, the batching and the queueing.
 */
abstract public class ITADBHandler extends GDBHandler {
	protected IBCallbackManager callbackManager = null;
	protected IBITACallback itaCallback = null;
	protected IBATTCallback attCallback = null;
	protected BlockFacade blockFacade = null;
	protected DupMsgChecker dupChecker = null;
	protected TpsController tpsController = null;
	/**
	 * Reused for every row: processItaTran overwrites it at the start of each row and the PDU
	 * builders read from it, so it only reflects the row in progress.
	 */
	protected IBRefObject refObj = null;
	/**
	 * Duration in milliseconds and row count of the last selectItaTran call, kept only so each
	 * batch flush can log them beside its own timing.
	 */
	private long selectTime = 0;
	private long selectCnt = 0;

	public ITADBHandler() {
	}
	
	public ITADBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Reads db<index>.type from db.cf, with Oracle as the default when the key is absent, and
	 * builds the matching subclass; for example index 1 reads db1.type. In every branch the file
	 * path is set before init runs.
	 */
	public static ITADBHandler getDBHandler(int _dbIndex, String cfItaFilePath) throws IBException {
		ITADBHandler dbHandler = null;
		
		dbConf = IBConfiguration.getInstance("db.cf");
		int dbType = dbConf.getInt("db" + _dbIndex + ".type", IBConst.DBMS_ORACLE);
		
		switch (dbType) {
		case IBConst.DBMS_ORACLE: // Oracle
			dbHandler = new OracleITADBHandler(_dbIndex);
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		case IBConst.DBMS_MSSQL: // MSSQL
			dbHandler = new MSSQLITADBHandler(_dbIndex);
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		case IBConst.DBMS_MYSQL: // MySQL
			dbHandler = new MySQLITADBHandler(_dbIndex);
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		case IBConst.DBMS_MARIADB: // MariaDB
			dbHandler = new MariaDBITADBHandler(_dbIndex);
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		case IBConst.DBMS_POSTGRESQL: // PostgreSQL
			dbHandler = new PostgreSQLITADBHandler(_dbIndex);
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		case IBConst.DBMS_TIBERO: // Tibero
			dbHandler = new TiberoITADBHandler(_dbIndex);
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		case IBConst.DBMS_DB2: // DB2
			dbHandler = new DB2ITADBHandler(_dbIndex);
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		default: 
			// A type value that matches no case is handled with the MySQL handler rather than
			// rejected.
			dbHandler = new MySQLITADBHandler(_dbIndex); 
			dbHandler.setItaFilePath(cfItaFilePath);
			dbHandler.init();
			break;
		}
		
		return dbHandler;
	}
	
	@Override
	public void init() throws IBException {
		// Base setup runs first, and the helpers below are created after it.
		super.init();

		readITACF();
		readDBMSCF();

		// The callback instances come from the shared manager; getUseAttCallback and
		// getUseItaCallback decide for each row whether they are actually called.
		callbackManager = IBCallbackManager.getInstance();
		itaCallback = callbackManager.getItaCallbackInstance();
		attCallback = callbackManager.getAttCallbackInstance();
		// The reference object and block facade are new for each handler, while the duplicate
		// checker and TPS controller come from factories.
		refObj = new IBRefObject();
		blockFacade = new BlockFacade();
		dupChecker = DupMsgCheckerFactory.getItaInstance();
		tpsController = TpsControllerFactory.getItaInstance();

		setLimitedChangeWord();
	}
	
	private void readITACF() throws IBException {
	}

	private void readDBMSCF() throws IBException {
	}
	
	/**
	 * Subclass hooks. selectItaTran returns the rows for the given pr and itaId. updateItaBatch
	 * receives a status and substate for each row, and only flushBatchDBAndQue executes the
	 * statement's batch. The two getStatement methods prepare the batched update and the direct
	 * result update used as a fallback.
	 */
	abstract public boolean createItaTable() throws IBException;
	abstract public List<ItaTranVO> selectItaTran(String pr, String itaId) throws IBException;
	abstract public boolean updateItaBatch(CallableStatement cstmt, String mtMo, String mtPr, int mtSeq, String sentStatus, String mtSubstate) throws SQLException;
	abstract public CallableStatement getStatementItaUpdate() throws SQLException;
	abstract public CallableStatement getStatementItaRsltUpdate() throws SQLException;

	/**
	 * Runs one polling pass and returns how many rows went to the send or report queue. Autocommit
	 * is off, flushes commit along the way, and a final commit follows. After a rollback, an
	 * IBException is rethrown as is, an SQLException becomes a DBException or SysException, and
	 * any other exception is wrapped in IBException.
	 */
	public int processIta(IBFlexNIOQue queue, String pr, String itaId) throws IBException {
		int enqueCnt = 0;

		// Checked first so no select is tried without a connection; callers get a DBException
		// instead.
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		// 영업시간 체크 skip 여부 판단
		if (cfRuntimeCheck) {
			// isWorkingTime is read right after checkRuntime here and again for each row in
			// processItaTran.
			checkRuntime();
			
			if (!isWorkingTime) {
				if(!cfOvertimeFail) { // 즉시실패 설정 아닌경우만 skip, 실패처리를 위해서는 메세지 처리가 필요
					// With immediate failure off, an out-of-hours pass selects nothing; with it
					// on, the rows are selected and each fails with E919 in processItaTran.
					return 0;
				}
			}
		}

		// The TPS controller's runtime check runs once per pass, while its execute call runs once
		// per row in processItaTran.
		if (tpsController.useTps()) {
			tpsController.checkRuntime();
		}

		try {
			// Select ITA_TRAN
			conn.setAutoCommit(false);

			long startTime = System.currentTimeMillis();
			List<ItaTranVO> itaTranVOList = selectItaTran(pr, itaId);
			long endTime = System.currentTimeMillis();
			this.selectTime = endTime - startTime; 
			this.selectCnt = itaTranVOList.size();
			
			// Enqueue Res
			enqueCnt += this.processItaTran(queue, itaTranVOList);
			
			// processItaTran logs and rolls back its own SQL and other exceptions instead of
			// throwing them, so reaching this commit does not mean every row was stored.
			conn.commit();
		} catch (IBException e) {
			try {
				conn.rollback();
			} catch(Exception ee) {
			}
			throw e;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch(Exception ee) {
			}
			// sqlStateCodeCheck sorts SQL states: a match gives a DBException, and any other state
			// gives a SysException.
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch(Exception ee) {
			}
			throw new IBException(e);
		}
		
		return enqueCnt;
	}

    /**
     * Builds one request PDU per row. Any per-row IBException or other exception turns into an
     * error code, so one bad row cannot stop the rest. Every row gets a status-"2" update in the
     * batch: an empty substate for successes and the error code for failures. Returns the running
     * enqueue count. SQL and other errors are logged after a rollback, so callers only see the
     * count.
     */
    private int processItaTran(IBFlexNIOQue queue, List<ItaTranVO> itaTranVOList) throws IBException, UnsupportedEncodingException {
        CallableStatement cstmtUp = null;
        String errorCode = null;
        String clientMsgKey = null;
        String recipientNum = null;
        String callback = null;
        Date dateClientReq = null;
        String content = null;
        String senderKey = null;
        String templateCode = null;
        String responseMethod = null;
        String imgUrl = null;
		String imgLink = null;
        String serviceType = null;
        String sendYn = null;
        String pduCharset = null;
        Integer ttl = null;
        IBPduItaReq pItaReq = null;
        boolean callRet;
        // Becomes false once any row enters the loop, and decides whether the closing flush runs.
        boolean isFirst = true;
        String userKey = null;
        String appUserId = null;
        String optionalData = null;
        JsonObject optionalDataJsonObject = null; 
        int enqueCnt = 0;
        
        try {
            // Autocommit is turned off again so that only flushBatchDBAndQue commits the batched
            // status updates.
            conn.setAutoCommit(false);
            // One statement serves the whole call; its batch collects one status update per row,
            // and the finally block closes it.
            cstmtUp= this.getStatementItaUpdate();

            // Format Data
            List<IBPduItaReq> successList = new ArrayList<IBPduItaReq>();
            List<ItaTranVO> failList = new ArrayList<ItaTranVO>();

            for (ItaTranVO itaTranVO: itaTranVOList) {
                // A shutdown stops taking new rows, but rows already in the lists still go through
                // the closing flush.
                if (ITA.isShutdown) {
                    break;
                }
                isFirst = false;

                errorCode = null;
                // The row's mtPr value serves as the client message key for logging, the status
                // update and the report.
                clientMsgKey = itaTranVO.getMtPr();
                recipientNum = itaTranVO.getRecipientNum();
                callback = itaTranVO.getCallback();
                dateClientReq = itaTranVO.getDateClientReq();
                content = itaTranVO.getContent();
                serviceType = itaTranVO.getServiceType();
                sendYn = itaTranVO.getSendYn();
                pduCharset = itaTranVO.getCharset();
                String msgType = itaTranVO.getMsgType();

                ttl = itaTranVO.getTtl();
                // A TTL of 0 or below is replaced with the configured cfTTL, so for example 0
                // becomes cfTTL.
                if (ttl <= 0) {
                    ttl = cfTTL;
                }
                senderKey = itaTranVO.getSenderKey();
                templateCode = itaTranVO.getTemplateCode();
                responseMethod = itaTranVO.getResponseMethod();
                imgUrl = itaTranVO.getImgUrl();
                imgLink = itaTranVO.getImgLink();
                userKey = itaTranVO.getUserKey();
                appUserId = itaTranVO.getAppUserId();
                optionalData = itaTranVO.getOptionalData();
                
                String kkoBtnInfo = itaTranVO.getKkoBtnInfo();

                try {
                    // ref obj set
                    refObj.setData(recipientNum, callback, content);
                    refObj.setUserField01(kkoBtnInfo);
                    refObj.setUserKey(userKey);
                    refObj.setAppUserId(appUserId);
                    refObj.setMsgType(msgType);
                    refObj.setDateClientReq(dateClientReq);

                    // When the attachment callback is on, the transform may rewrite the number,
                    // callback, content, button info, user key and app user id. The locals are
                    // then reloaded from refObj so every later step uses the transformed values.
                    if (callbackManager.getUseAttCallback()) {
                        // init ref obj
                        refObj.setData(recipientNum, callback, content);
                        refObj.setUserField01(kkoBtnInfo);
                        refObj.setUserKey(userKey);
                        refObj.setAppUserId(appUserId);
                        
                        // att callback 호출
                        callRet = attCallback.doItaTransform(refObj);

                        // A false return fails only this row; the catch blocks below turn the
                        // exception into the row's error code.
                        if (callRet == false) {
                            throw new SysException("E918", "ita data transform fail: " + clientMsgKey);
                        }
    
                        // set data
                        recipientNum = refObj.getRecipientNum();
                        callback = refObj.getCallback();
                        content = refObj.getContent();
                        kkoBtnInfo = refObj.getUserField01();
                        userKey = refObj.getUserKey();
                        appUserId = refObj.getAppUserId();
                    }

                    // The service type is set on the shared facade before each check because one
                    // facade serves every row.
                    blockFacade.setServiceType(serviceType);
                    // The spam check gets the raw recipient and callback numbers, as the duplicate
                    // check below does; masking is for the logs only.
                    blockFacade.checkSpamIta(recipientNum, callback, content, sendYn);

                    // The duplicate check runs before the PDU is built, and the message is
                    // recorded as recent only when the row succeeds, so a failed row does not make
                    // a later identical one look like a duplicate.
                    if (dupChecker.checkDo()) {
                        dupChecker.checkDupMsg(recipientNum, content);
                    }

                    // runtime check
                    if (cfRuntimeCheck && !isWorkingTime) {
                        throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
                    }

                    // make pdu
                    pItaReq = new IBPduItaReq();
                    // A new tag is made for each row with the sender key, template code and
                    // response method. The timeout, attachment, ad flag and extra JSON are added
                    // below before the tag is written into the PDU.
                    ItaTag itaTag = new ItaTag(dbIndex, senderKey, templateCode, responseMethod);
                    

                    // recipient info making
                    IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo(pduCharset);
                    // Built from the row and refObj following the DB encoding setting, and added
                    // as the PDU's one recipient, since each row gets a new request.
                    pRecipientInfo.makePacket(itaTranVO, refObj, cfDbEncodingYn, true);
                    pItaReq.addRecipient(pRecipientInfo);

                    // The extra JSON starts empty. A non-empty optional_data must parse to a JSON
                    // object, or the rethrown IBException fails the row. For example,
                    // optional_data of {"k":"v"} becomes the base object, and app_user_id is added
                    // beside k.
                    optionalDataJsonObject = new JsonObject();
                    if(!optionalData.isEmpty()) { 
                        // Json 파싱
                        try {
                            JsonParser jsonParser = new JsonParser();
                            JsonElement jsonElement = jsonParser.parse(optionalData);
                            optionalDataJsonObject = jsonElement.getAsJsonObject();
                        } catch (Exception e) {
                            logger.error("Fail to Parse JSON [optional_data] : {} " + e.getMessage(), optionalData);
                            throw new IBException(e.getMessage(), e);
                        }
                    }

                    // app_user_id goes into the extra JSON for every message type, while user_key
                    // is added only for the FRIENDTALK types below.
                    if (appUserId != null && !appUserId.isEmpty()) {
                        optionalDataJsonObject.addProperty("app_user_id", appUserId);
                    }
                    
                    // The response method picks the timeout; a method that matches neither
                    // constant leaves the timeout as ItaTag has it.
                    if(responseMethod.equals(ItaConst.POLLING_RESPONSE_METHOD)) { 
                        itaTag.setResponseTimeout(cfPollingResponseTimeout);
                    } else if (responseMethod.equals(ItaConst.REALTIME_RESPONSE_METHOD)) {
                        itaTag.setResponseTimeout(cfRealtimeResponseTimeout);
                    }

                    // ita_tag 설정 
                    Attachment attachment = null;
                    // Buttons come from the row's button JSON and are parsed into an attachment;
                    // without button info the attachment stays null unless a FRIENDTALK type
                    // creates one below.
                    if (kkoBtnInfo != null) {
                        KkoBtnParser parser = new KkoBtnParser();
                        attachment = parser.parseDataWithJSON(kkoBtnInfo);
                    }
                    
                    // 친구톡 이미지 추가
                    if(msgType != null && (msgType.equals(ItaConst.FRIENDTALK_MESSAGE_TYPE) || msgType.equals(ItaConst.FRIENDTALK_IMAGE_MESSAGE_TYPE) || msgType.equals(ItaConst.FRIENDTALK_WIDE_IMAGE_MESSAGE_TYPE))) {
                        String ad_flag = itaTranVO.getAdFlag();
                        if (ad_flag != null && ad_flag.trim().length() > 0)
                            itaTag.setAdFlag(ad_flag);
                        
                        if(attachment == null)
                            attachment = new Attachment();
                        
                        if (imgUrl != null) {
                            KkoImgInfo imgInfo = new KkoImgInfo();
                            imgInfo.setImgUrl(imgUrl);
                            
                            // The link is optional, so an image URL without a link still gives
                            // image info.
                            if (imgLink != null) 
                            	imgInfo.setImgLink(imgLink);
                            
                            attachment.setImgInfo(imgInfo);
                        }
                        
                        if (userKey != null && !userKey.isEmpty()) {
                            optionalDataJsonObject.addProperty("user_key", userKey);
                        }
                    }
                    
                    // The attachment may still be null here for other message types; the tag JSON
                    // is stored in the PDU using the row's charset.
                    itaTag.setAttachment(attachment);
                    itaTag.setIta_extra(optionalDataJsonObject);                    
                    pItaReq.setItaTag(itaTag.toJson(), pduCharset);                    

                    // The request packet is assembled from the row, refObj and the resolved TTL.
                    pItaReq.makePacket(itaTranVO, refObj, cfDbEncodingYn, ttl, pduCharset);

                    if (dupChecker.checkDo()) {
                        dupChecker.putRecentMsg(recipientNum, content);
                    }
                } catch (IBException e) {
                    // An IBException keeps its own code and any other exception becomes E999; in
                    // both cases the loop moves on to the next row.
                    errorCode = e.getCode();
                    logger.error("IBException occurred. {}/[{}]/{} ", clientMsgKey, errorCode, e.getMessage());
                } catch (Exception e) {
                    errorCode = "E999";
                    logger.error("Exception occurred. {}/[{}]/{} ", clientMsgKey, errorCode, e.getMessage());
                }

                // Update MT tran
                if (errorCode != null) {
                    updateItaBatch(cstmtUp, "M", clientMsgKey, 0, "2", errorCode);
                    itaTranVO.setMtReportCodeIb(errorCode);
                    failList.add(itaTranVO);
                } else {
                    updateItaBatch(cstmtUp, "M", clientMsgKey, 0, "2", "");
                    successList.add(pItaReq);
                }

                // Enqueue Send/Res
                if (successList.size() + failList.size() >= 100) {
                    enqueCnt = this.flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
                }

                // Runs once per row, success or failure, after the row's batch entry.
                if (tpsController.useTps()) {
                    tpsController.execute();
                }

                try {
                    // after enque callback call
                    if (callbackManager.getUseItaCallback()) {
                        itaCallback.doAfterEnque(dbIndex, clientMsgKey, 0, recipientNum, callback, content);
                    }
                } catch (Exception e) {
                    logger.error("Exception occurred when processing ITA tran callback doAfterEnque()", e);
                }
            } // for End

            // Runs whenever at least one row entered the loop, even if the 100-row flush just
            // emptied the lists, so the batch and commit step still runs.
            if (successList.size() > 0 || failList.size() > 0 || !isFirst) {
                enqueCnt = this.flushBatchDBAndQue(queue, cstmtUp, enqueCnt, successList, failList);
            }
        } catch (SQLException e) {
            logger.error("Exception occurred.", e);
            try {
                conn.rollback();
            } catch(Exception ee) {
            }
        } catch (Exception e) {
            logger.error("Exception occurred.", e);
            try {
                conn.rollback();
            } catch(Exception ee) {
            }
        } finally{
            // Guarded because cstmtUp stays null when getStatementItaUpdate throws.
            try{cstmtUp.close();} catch (Exception e) {}
        }
        
        return enqueCnt;
    }

	/**
	 * Commits the batched status updates first and only then enqueues, so nothing reaches a queue
	 * unless its status update was committed. Returns the running count passed in plus this
	 * flush's successes and reports, and always clears both lists whether or not the flush worked.
	 */
	private int flushBatchDBAndQue(IBFlexNIOQue queue, CallableStatement cstmtUp, int enqueCnt, List<IBPduItaReq> successList, List<ItaTranVO> failList) throws SQLException {
		int enqueSuccCnt = 0;
		int enqueFailCnt = 0;
		
		try {
			try {
				long startTime = System.currentTimeMillis();
				// Batch Update
				cstmtUp.executeBatch();
				conn.commit();
				// Clearing the batch after the commit lets the same statement collect the next
				// rows.
				cstmtUp.clearBatch();
				long endTime = System.currentTimeMillis();
				
				logger.info("BATCH UPDATE (SUCC_CNT={}/FAIL_CNT={}/{}ms), (SELECT_CNT={}/{}ms)", successList.size(), failList.size(), (endTime - startTime), this.selectCnt, selectTime);
			} catch (Exception e) {
				logger.error("Exception occurred when executing update batch.", e);
	            conn.rollback();
				return enqueCnt;
			}
			
			if (successList != null && successList.size() > 0) {
				enqueSuccCnt += this.enqueSuccess(queue, successList);
			}

			if (failList != null && failList.size() > 0) {
				// Looks up one report queue per configured DB, and the queue at this handler's
				// dbIndex receives the failures; for example, with cfDbCount 2 and dbIndex 1 the
				// second queue is used.
				ArrayList<IBFlexNIOQue> reportQueList = new ArrayList<IBFlexNIOQue>();
				for (int i=0; i<cfDbCount; i++) {
					IBFlexNIOQue reportQue = ItaQueFactory.getItaRptQueInstance(i);
					reportQueList.add(reportQue);
				}
				
				enqueFailCnt += this.enqueFail(reportQueList.get(this.dbIndex), failList);
			}
			enqueCnt = enqueCnt + enqueSuccCnt + enqueFailCnt;
		} catch (Exception e) {
			// Errors while enqueueing are logged, not rethrown, and the count then comes back
			// without this flush's additions.
			logger.error("Exception occurred.", e);
		} finally {
			successList.clear();
			failList.clear();
		}
		
		return enqueCnt;
	}
	
    /**
     * Encodes each successful request, puts it on the send queue, and reads the logged values back
     * from the PDU itself. A failed enqueue passes the request to FailProcessor with E923 and
     * still counts it, so the result counts rows handled rather than rows sent.
     */
    private int enqueSuccess(IBFlexNIOQue queue, List<IBPduItaReq> pItaReqList) {
        int enqueCnt = 0;
        for (IBPduItaReq pItaReq : pItaReqList) {
            String userKey = null;
            String appUserId = null;
            String callback = null;
            // Logged as the decimal value of the type's short, or null when the PDU has no type.
            String msgType = pItaReq.getMsgType() == null ? null : String.valueOf(pItaReq.getMsgType().getShort());
        	// The tag is rebuilt from the JSON stored in the PDU so the sender key, template code,
        	// response method and extra JSON can be read.
        	ItaTag itaTag = ItaTag.getItaTagFromJson(pItaReq.getItaTag().getString(true));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The request date is an int of epoch seconds at offset 0. Multiplying by 1000L keeps
            // the product in long, because, for example, 3,000,000 seconds times 1000 would exceed
            // Integer.MAX_VALUE of 2,147,483,647 in int arithmetic.
            String formattedTimeDCR = formatter.format(new Timestamp(ByteUtil.getInt(pItaReq.getDateClientReq().getValue(), 0) * 1000L));
            String formattedTimeRD = formatter.format(pItaReq.getRegDate());

            try {
                // Encoded with the crypto method held in Controller.auCryptoMethod and added at
                // the tail of the send queue.
                byte[] buf = pItaReq.encodePacket(Controller.auCryptoMethod);
                queue.putToTail(buf, buf.length);

                // optional 에 user_key와 app_user_id
                JsonObject itaExtra = itaTag.getIta_extra();
                // user_key and app_user_id are read back from the extra JSON where processItaTran
                // put them, and each stays null when absent.
                Gson gson = new Gson();
                String itaExtraStr = gson.toJson(itaExtra);
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(itaExtraStr);
                if(element.getAsJsonObject().get("user_key") != null) {
                    userKey = StringUtil.nvl(element.getAsJsonObject().get("user_key").getAsString());
                }
                if(element.getAsJsonObject().get("app_user_id") != null) {
                    appUserId = StringUtil.nvl(element.getAsJsonObject().get("app_user_id").getAsString());
                }
                // The callback and message type logged are this request's own, as built into its
                // PDU (refObj holds only the last row processed in processItaTran).
                callback = pItaReq.getCallback().getString(true);

                // Only the first recipient is logged, masked through hidePersonalInfo_r.
                logger.info("TALK QUE: {}/{}/userKey={}/appUserId={}/RD={}/DCR={}/CB={}/SK={}/TC={}/{}/{}", 
                        pItaReq.getClientMsgKey().getString(true),
                        hidePersonalInfo_r(pItaReq.getRecipientInfoList().get(0).getRecipientNum().getString(true)),
                        userKey, appUserId, formattedTimeRD, formattedTimeDCR, callback, 
                        itaTag.getSenderKey(), itaTag.getTemplateCode(), msgType, itaTag.getResponseMethod());
                        
                enqueCnt++;
            } catch (Exception e) {
                try {
                    logger.error("Exception occurred when enqueing send queue. {}/Key={}", e, pItaReq.getClientMsgKey().getString(true));
                    // FailProcessor is built from the DB count and the bridge setting and records
                    // the request as failed with E923; if that throws too, the request is only
                    // logged and not counted.
                    FailProcessor failProcessor = new FailProcessor(cfDbCount, cfUseBridge);
                    failProcessor.processFail(pItaReq, "E923", "");
                    logger.info("TALK QUE FAIL: {}/{}/{}/userKey={}/appUserId={}/RD={}/DCR={}/CB={}/SK={}/TC={}/{}/{}", 
                            pItaReq.getClientMsgKey().getString(true),
                            hidePersonalInfo_r(pItaReq.getRecipientInfoList().get(0).getRecipientNum().getString(true)),
                            "E923", 
                            userKey, appUserId, formattedTimeRD, formattedTimeDCR, callback, 
                            itaTag.getSenderKey(), itaTag.getTemplateCode(), msgType, itaTag.getResponseMethod());
                    
                    enqueCnt++;
                } catch (IBException e1) {
                    logger.error("IBException occurred when processing Failure. {}/Key={}", e1.getRootCause(), pItaReq.getClientMsgKey().getString(true));
                }
            }
        }
        
        return enqueCnt;
    }

	/**
	 * Sends a report for each failed row to the report queue, using type 1003, the row's error
	 * code, an empty rsId and recipient order 0. optional_data that is not a JSON object (the row
	 * failed on it already) is left out of the extra JSON, and the row is still reported. If the
	 * enqueue fails, the result is written to the DB directly through the result-update statement.
	 */
	private int enqueFail(IBFlexNIOQue queue, List<ItaTranVO> itaTranVOList) throws IBException, SQLException {
		IBPduItaReportReq pItaReportReq = null;
		String mtReportCode = null;
		String rsId = null;
		String clientMsgKey = null;
		int recipientOrder = 0;
		String recipientNum = null;
		long dateRslt;
		int enqueCnt = 0;
		String senderKey = null;
		String templateCode = null;
		String responseMethod = null;
        String userKey = null;
        String appUserId = null;
        String optionalData = null;
        JsonObject optionalDataJsonObject;
		
		for (ItaTranVO itaTranVO : itaTranVOList) {
			// processItaTran stored this code on the row when the row failed.
			mtReportCode = itaTranVO.getMtReportCodeIb();
			rsId = "";
			clientMsgKey = itaTranVO.getMtPr();
			recipientOrder = 0;
			recipientNum = itaTranVO.getRecipientNum();
			// The result time is taken in epoch seconds and multiplied by 1000 for the report,
			// Timestamp construction and logging.
			dateRslt = System.currentTimeMillis() / 1000;
			senderKey = itaTranVO.getSenderKey();
			templateCode = itaTranVO.getTemplateCode();
			responseMethod = itaTranVO.getResponseMethod();
			// The tag is rebuilt from the row because failed rows have no PDU; unlike the success
			// path, user_key is added here for every message type.
			ItaTag itaTag = new ItaTag(dbIndex, senderKey, templateCode, responseMethod);
			userKey = itaTranVO.getUserKey();
            appUserId = itaTranVO.getAppUserId();
            optionalData = itaTranVO.getOptionalData();
            optionalDataJsonObject = new JsonObject();
            
            if(!optionalData.isEmpty()) { 
                // Json 파싱
                try {
                    JsonParser jsonParser = new JsonParser();
                    JsonElement jsonElement = jsonParser.parse(optionalData);
                    optionalDataJsonObject = jsonElement.getAsJsonObject();
                } catch (Exception e) {
                    logger.error("Fail to Parse JSON [optional_data] : {} " + e.getMessage(), optionalData);
                    optionalDataJsonObject = new JsonObject();
                }
            }
            if (userKey != null && !userKey.isEmpty()) {
                optionalDataJsonObject.addProperty("user_key", userKey);
            }
            if (appUserId != null && !appUserId.isEmpty()) {
                optionalDataJsonObject.addProperty("app_user_id", appUserId);
            }
            itaTag.setIta_extra(optionalDataJsonObject);

			try {
				pItaReportReq = new IBPduItaReportReq();
				pItaReportReq.setReportType(1003);
				pItaReportReq.setItaReportCodeIB(mtReportCode);
				pItaReportReq.setRsId(rsId);
				pItaReportReq.setClientMsgKey(clientMsgKey);
				pItaReportReq.setRecipientOrder(recipientOrder);
				pItaReportReq.setRecipientNum(recipientNum);
				// dateRslt holds whole seconds, so the millisecond time loses its fraction; for
				// example, 12,345 ms becomes 12 and is reported as 12,000.
				pItaReportReq.setDateRslt(dateRslt * 1000);
				pItaReportReq.setItaTag(itaTag.toJson());

				// Encoded without the crypto argument used for send requests, then added at the
				// tail of the given report queue.
				byte[] sendBuf = pItaReportReq.encodePacket();
				queue.putToTail(sendBuf, sendBuf.length);
				logger.info("TALK RSLT: {}/{}/{}/userKey={}/appUserId={}/dateRslt={}/{}", 
				        clientMsgKey, 
				        mtReportCode, 
						recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum), 
						userKey, appUserId, new Timestamp(dateRslt * 1000), rsId.equals("") ? "null" : rsId);
				enqueCnt++;
			} catch (Exception e) {
				try {
					logger.error("Exception occurred when enqueing report queue. {}/Key={}", e, clientMsgKey);
					// The fallback parameters are, in order, the error code, an empty string, the
					// client message key, another empty string and the result time. The statement
					// runs and commits on its own, outside the batch.
					CallableStatement cstmt = this.getStatementItaRsltUpdate();
	                conn.setAutoCommit(false);
					cstmt.setString(1, mtReportCode);
					cstmt.setString(2, "");
					cstmt.setString(3, clientMsgKey);
					cstmt.setString(4, "");
					cstmt.setTimestamp(5, new Timestamp(dateRslt * 1000));
					// The timeout applies only when the flag is exactly "Y"; cfDbQueryTimeout goes
					// to setQueryTimeout, which takes seconds.
					if (cfDbQueryTimeoutCheck.equals("Y")) {
						cstmt.setQueryTimeout(cfDbQueryTimeout);
					}

					cstmt.executeUpdate();
					conn.commit();
					
					logger.info("TALK RPT: {}/{}/userKey={}/appUserId={}", 
							clientMsgKey, 
							recipientNum.equals("") ? "null" : hidePersonalInfo_r(recipientNum), 
							userKey.equals("") ? "null" : userKey, 
							appUserId.equals("") ? "null" : appUserId);
					// A row written through this fallback still counts toward the returned total.
					enqueCnt++;
				} catch (Exception e1) {
					// If the direct write fails too, the row is only logged and not counted.
					logger.error("Exception occurred when processing Failure. {}/Key={}", 
					        e1, clientMsgKey);
				}
			}
		}
		
		return enqueCnt;
	}
}
