/*
 * Applies ITA report processing to an Oracle database through stored procedures called as
 * anonymous PL/SQL blocks on the inherited `conn`. It covers creating the ITA table and a log
 * table for a given year-month, writing talk delivery results, inserting failback records, moving
 * talk records into the log table, and probing the connection. Every write method turns autocommit
 * off, applies the optional query timeout, and commits on success. On failure each one rolls back,
 * and an SQLException becomes a DBException or SysException depending on sqlStateCodeCheck.
 * updateResult picks a procedure from the report's type and recipient order, logs timing with a
 * masked recipient number, and may then hand the result to itaCallback.
 */
package ib.ita.db.oracle;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class OracleRPTDBHandler extends RPTDBHandler {
	public OracleRPTDBHandler() {
		super();
	}
	
	public OracleRPTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		super.init();
	}

	/**
	 * Runs the ITA table-creation procedure without arguments; like the other creators it returns
	 * true only after a successful commit and otherwise throws.
	 */
	@Override
	public boolean createItaTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgIta).append(".")
				.append(cfSpItaCreate).append("; \n ")
				.append(" end; \n ")
				.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.executeUpdate();
			conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ee) { }

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }

			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch(Exception ee) {}
		}

		return true;
	}

	@Override
	public boolean createItaLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgIta).append(".")
				.append(cfSpItaLogCreate).append("( ? ); \n ")
				.append(" end; \n ").toString();
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			// yearMonth is bound exactly as given as the procedure's only argument; no format
			// check happens here.
			cstmt.setString(1, yearMonth);

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.executeUpdate();
			conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ee) { }

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }

			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch(Exception ee) {}
		}

		return true;
	}
	
	/**
	 * Only report types 1003 and 1004 with recipientOrder 0 build a query; any other report is
	 * logged and skipped, and 0 is returned.
	 */
	@Override
	public int updateResult(IBPduItaReportReq pItaReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		int reportType = 1001;
		char chBroadcastYn = 'N'; // default value
		String clientMsgKey = null;
		String recipientNum = null;
		int recipientOrder = 0;
		String logHead = null;
		
		String userKey = null;
		String appUserId = null;
		long startTime = 0L;
		long endTime = 0L;
		
		try {
			if ((conn == null) || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
	
			reportType = pItaReportReq.getReportType();
			
			clientMsgKey = StringUtil.nvl(pItaReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pItaReportReq.getRecipientNum().getString(true));
			recipientOrder = pItaReportReq.getRecipientOrder();
			
			// Recipient order 0 marks a non-broadcast report ('N'); any other order gives 'Y'. For
			// example, recipientOrder 2 on a type 1003 report yields 'Y', so no query is built
			// below and the report is skipped.
			chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';
			
			// Tag parsing is best-effort: any exception is logged with the client key and
			// processing continues with userKey and appUserId left null. Both values are used only
			// in the log line after the update.
			try {
				ItaTag itaTag = ItaTag.getItaTagFromJson(pItaReportReq.getItaTag().getString(true));
				
				JsonElement userKeyJsonElement = itaTag.getIta_extra().get("user_key");
	
				if (userKeyJsonElement != null) {
					userKey = StringUtil.nvl(userKeyJsonElement.getAsString());
				}
	
				JsonElement appUserIdJsonElement = itaTag.getIta_extra().get("app_user_id");
	
				if (appUserIdJsonElement != null) {
					appUserId = StringUtil.nvl(appUserIdJsonElement.getAsString());
				}
			} catch(Exception e) {
				logger.error("Exception occurred. ", e);
				logger.error("ItaTag is null. Key={}", clientMsgKey);
			}
			
			if (reportType == 1003 || reportType == 1004) {
				// TALK RESULT 
				logHead = "TALK";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder(" begin ")
							.append(cfDbSpPrefix).append(cfPkgIta).append(".")
							.append(cfSpItaTalkRsltUpdate).append("(?, ?, ?, ?, ?); \n ")
							.append(" end; \n ").toString();
				}
			}  // SMS, BS 의 경우 현재 RPT를 처리하지 않음
			// A null query means no procedure applies. For example, type 1001, or type 1004 with
			// recipientOrder 1, returns 0 without preparing a statement or committing.
			if (strQuery == null) {
				logger.info("RPT skipped, no result procedure: {}/reportType={}/recipientOrder={}", clientMsgKey, reportType, recipientOrder);
				return 0;
			}

			cstmt = conn.prepareCall(strQuery);

			// The bind order must match the five procedure parameters. vendor_msg_key is always an
			// empty string, and getDateRslt is treated as epoch milliseconds because the
			// Timestamp(long) constructor expects that.
			cstmt.setString(1, pItaReportReq.getItaReportCodeIB()); // report_code
			cstmt.setString(2, pItaReportReq.getRsId()); // result_id
			cstmt.setString(3, clientMsgKey); // client_msg_key
			cstmt.setString(4, ""); // vendor_msg_key 
			cstmt.setTimestamp(5, new Timestamp(pItaReportReq.getDateRslt())); // date_rslt

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			// The measured time covers both executeUpdate and commit, and is logged in
			// milliseconds.
			startTime = System.currentTimeMillis();
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			endTime = System.currentTimeMillis();
			
			// The recipient number is masked by hidePersonalInfo_r; when that returns "<empty>",
			// an empty string is logged instead.
			logger.info("{} RPT: {}/{}/userKey={}/appUserId={}/updatedCnt={}/{}ms",
					new Object[]{logHead, clientMsgKey,
							hidePersonalInfo_r(recipientNum).equals("<empty>") ? "" : hidePersonalInfo_r(recipientNum),
									userKey, appUserId, updatedCount, (endTime - startTime)});

			// The callback runs after the commit and inside its own try. A callback failure is
			// only logged: it neither rolls back the update nor changes the returned count. It
			// fires only for type 1003 when callbackManager enables it, passing the fixed code
			// "10000".
			try {
				// 결과 수신 Callback 처리 (REPORT_TY가 1003인 경우만 처리)
				if (reportType == 1003 && callbackManager.getUseItaCallback()) {
					itaCallback.doAfterDeque(
							dbIndex, clientMsgKey, recipientOrder, recipientNum,
							pItaReportReq.getItaReportCodeIB(), "10000", pItaReportReq.getDateRslt());
				}
			} catch(Exception e) {
				logger.error("Exception occurred when processing ITA REPORT callback doAfterDeque()", e);
			}
		} catch (DBException e) {
			try { conn.rollback(); } catch(Exception ee) { }
			throw e;
		} catch (SQLException e) {
			try { conn.rollback(); } catch(Exception ee) { }

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e); 
			}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch(Exception ee) {}
		}

		return updatedCount;
	}

	/**
	 * Calls the failback insert procedure with the client message key and the IB report code, and
	 * returns the count reported by executeUpdate. It has no report-type or recipient-order
	 * filtering, unlike updateResult.
	 */
	public int failbackInsert(IBPduItaReportReq pItaReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		
		int insertCnt = 0;
		
		try {
			if ((conn == null) || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder(" begin ")
					.append(cfDbSpPrefix).append(cfPkgIta).append(".")
					.append(cfSpItaFailbackInsert).append("(?, ?); \n ")
					.append(" end; \n ").toString();

			cstmt = conn.prepareCall(strQuery);
			
			String clientMsgKey = StringUtil.nvl(pItaReportReq.getClientMsgKey().getString(true));
			
			cstmt.setString(1, clientMsgKey);
			cstmt.setString(2, pItaReportReq.getItaReportCodeIB()); // report_code

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			insertCnt = cstmt.executeUpdate();
			conn.commit();
		} catch (DBException e) {
			try { conn.rollback(); } catch(Exception ee) { }
			throw e;
		} catch (SQLException e) {
			try { conn.rollback(); } catch(Exception ee) { }
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e); 
			}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch(Exception ee) {}
		}

		return insertCnt;
	}

	@Override
	public int moveItaToLog() throws SysException {
		CallableStatement cstmt = null;
		CallableStatement cstmt1 = null;
		String strQuery = null;
		
		int updatedCount = 0;
		
		ResultSet rs = null;
		
		try {
			if ((conn == null) || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder(" begin ")
					.append(cfDbSpPrefix).append(cfPkgIta).append(".")
					.append(cfSpItaTalkLogMove).append("(?); \n ")
					.append(" end; \n ").toString();

			cstmt = conn.prepareCall(strQuery);

			cstmt.setString(1, cfItaId); // cp_id
			
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			updatedCount += cstmt.executeUpdate();
			// The statement is closed before the commit; the finally block closes it again and
			// ignores any error from that second close.
			cstmt.close();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch(Exception ee) { }

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e); 
			}
			throw new SysException(e);
		} catch (DBException e) {
			try { conn.rollback(); } catch(Exception ee) { }
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }
			throw new SysException(e);
		} finally {
			try { rs.close(); } catch(Exception ee) {}
			try { cstmt.close(); } catch(Exception ee) {}
			try { cstmt1.close(); } catch(Exception ee) {}
		}

		return updatedCount;
	}

	// No-op: nothing is deleted, always returns 0.
	@Override
	public int deleteIta() throws SysException {
		return 0;
	}

	// Connection validation query
	@Override
	public int validationQuery() throws SysException {
		PreparedStatement pstmt = null;
		String validation = "select 1 from dual";

		try {
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		} catch (SQLException e) {
			// The driver message is logged at info level before the error is classified into
			// DBException or SysException.
			logger.info(e.getMessage());

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}

			throw new SysException(e);
		} finally {
			try { pstmt.close(); } catch(Exception ee) {}
		}

		return 0;
	}
}
