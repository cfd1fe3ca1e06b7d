/*
 * Writes delivery reports and moves report-side ITA data through stored procedures on the
 * inherited conn. updateResult takes one report request and pulls user_key and app_user_id from
 * its JSON tag for logging. It calls the talk result procedure only for non-broadcast reports of
 * type 1003 or 1004, commits, logs the timing, and for type 1003 hands the result to the ITA
 * callback. Table creation, monthly log table creation and the log move each run one procedure in
 * its own committed transaction.
 */
package ib.ita.db.postgresql;

import com.google.gson.JsonElement;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.ita.db.RPTDBHandler;
import ib.ita.tag.ItaTag;
import ib.pdu.ita.IBPduItaReportReq;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PostgreSQLRPTDBHandler extends RPTDBHandler {
	
	public PostgreSQLRPTDBHandler() {
		super();
	}

	public PostgreSQLRPTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		super.init();
	}	
	
	@Override
	public boolean createItaTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpItaCreate).append("() } ")
		.toString();
		
		if (!isConnected())		throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}

		return true;
	}
	
	
	/**
	 * Creates the ITA log table for the given year and month.
	 */
	@Override
	public boolean createItaLogTable(String yearMonth) throws IBException {
		// yearMonth is bound unchanged as the procedure's only argument; nothing here checks its
		// format.
		CallableStatement cstmt = null;
		
		if (!isConnected())		throw new DBException("DB Connection is not available.");
		
		String strQuery = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpItaLogCreate).append("( ? ) } ")
		.toString();
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}

		return true;
	}
	
	@Override
	public int updateResult(IBPduItaReportReq pItaReportReq) throws DBException, SysException, IBException {
		// Returns 1 once the procedure has run and committed, whatever row count it reported, and
		// 0 when the report is skipped; failures throw.
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead = null;
		int updatedCount = 0;
		int reportType = 1001;
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		String recipientNum = null;
		int recipientOrder = 0;
		String userKey = null;
		String appUserId = null;
		
		long startTime = 0;
		long endTime = 0;
		
		try {
			// check DB connection
			if (conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");

			// DB commit handling
			conn.setAutoCommit(false);

			reportType = pItaReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pItaReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pItaReportReq.getRecipientNum().getString(true));
			recipientOrder = pItaReportReq.getRecipientOrder();
			// recipientOrder 0 marks a single-recipient report ('N'); any other value, such as 3,
			// marks it as broadcast ('Y').
			chBroadcastYn = (recipientOrder == 0 ? 'N' : 'Y');
			
			// A malformed or missing tag is only logged: userKey and appUserId stay null and the
			// update still proceeds.
			try {
				// decode itaTag and get user_key
				ItaTag itaTag = ItaTag.getItaTagFromJson(pItaReportReq.getItaTag().getString(true));
				
				JsonElement userKeyJsonElement = itaTag.getIta_extra().get("user_key");
				if (userKeyJsonElement != null) userKey = StringUtil.nvl(userKeyJsonElement.getAsString());
				
				JsonElement appUserIdJsonElement = itaTag.getIta_extra().get("app_user_id");
				if (appUserIdJsonElement != null) appUserId = StringUtil.nvl(appUserIdJsonElement.getAsString());
			} catch (Exception e) {
				logger.error("Exception occurred. ", e);
				logger.error("ItaTag is null. Key={}", clientMsgKey);
			} 
			
			// Report types other than 1003 and 1004, and broadcast reports, have no result
			// procedure: strQuery stays null and the report is logged and skipped.
			if (reportType == 1003 || reportType == 1004) {
				logHead = "TALK";
				// For reportType 1003 with recipientOrder 0 the query is built; the same type with
				// recipientOrder 2 leaves it null, so the method returns 0.
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder()
					.append(" { call ")
					.append(cfDbSpPrefix).append(cfSpItaTalkRsltUpdate).append("(?, ?, ?, ?, ?) } ")
					.toString();
				}
			}
			if (strQuery == null) {
				logger.info("RPT skipped, no result procedure: {}/reportType={}/recipientOrder={}", clientMsgKey, reportType, recipientOrder);
				return 0;
			}
			
			// #1. prepareCall
			cstmt = conn.prepareCall(strQuery);
			
			// #2. parameter
			cstmt.setString(1, pItaReportReq.getItaReportCodeIB());
			// Argument 1 is the IB report code; then come rsId, the client message key, a fixed
			// empty string and the result time, where getDateRslt is read as epoch milliseconds by
			// the Timestamp constructor.
			cstmt.setString(2, pItaReportReq.getRsId());
			cstmt.setString(3, clientMsgKey);
			cstmt.setString(4, "");
			cstmt.setTimestamp(5, new Timestamp(pItaReportReq.getDateRslt()));



			// The logged time spans both executeUpdate and commit, since endTime is taken after
			// the commit.
			startTime = System.currentTimeMillis();
			// #3. execute
			updatedCount = cstmt.executeUpdate();
			updatedCount = 1; // 1: success
			
			conn.commit();

			endTime = System.currentTimeMillis();

			// The masked recipient number is logged as an empty string when hidePersonalInfo_r
			// returns "<empty>".
			logger.info("{} RPT: {}/{}/userKey={}/appUserId={}/updatedCnt={}/{}ms", 
					new Object[]{
							logHead, 
							clientMsgKey, hidePersonalInfo_r(recipientNum).equals("<empty>") ? "" : hidePersonalInfo_r(recipientNum),
							userKey, appUserId,
							updatedCount, 
							endTime - startTime
					});
			
			// The callback runs after commit, so a callback failure is only logged and the update
			// is not undone; "10000" is passed through to doAfterDeque unchanged.
			try {
				// 리포트 정상 수신하면 콜백처리
				if (reportType == 1003 && callbackManager.getUseItaCallback()) itaCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pItaReportReq.getItaReportCodeIB(), "10000", pItaReportReq.getDateRslt());
			} catch (Exception e) {
				logger.error("Exception occurred when processing ITA REPORT callback doAfterDeque()", e);
			}
			
		} catch (DBException e) {
			// A DBException, including the one from the connection check, is rethrown unchanged
			// after rollback; non-SQL exceptions are wrapped in IBException.
			try { conn.rollback(); } catch (Exception ee) {}
			throw e;
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}
		
		return updatedCount;
	}


	@Override
	public int moveItaToLog() throws SysException {
		// Same pattern as the statistics-side log move: cfItaId is the only argument and the
		// driver's update count is returned.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			// check DB connection
			if (conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");

			// DB commit handling
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
			.append(" { call ")
			.append(cfDbSpPrefix).append(cfSpItaTalkLogMove).append("(?) } ")
			.toString();
			
			// #1. prepareCall
			cstmt = conn.prepareCall(strQuery);
			// #2. parameter
			cstmt.setString(1, cfItaId);
			// #3. execute
			updatedCount += cstmt.executeUpdate();
			cstmt.close();

			conn.commit();
			
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}
		return updatedCount;
	}

	@Override
	public int deleteIta() throws SysException {
		return 0;
	}
	
	/**
	 * Runs select 1 and returns 0 on success without reading the rows; a failure logs its message
	 * at info level before being mapped to DBException or SysException.
	 */
	@Override
	public int validationQuery() throws SysException {
		PreparedStatement pstmt = null;
		
		String validation = "select 1";
		
		
		try {
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		
		} catch (SQLException e) {
			logger.info(e.getMessage());
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} finally {
			try { pstmt.close(); } catch (Exception ee) {}
		}
		return 0;
	}

}
