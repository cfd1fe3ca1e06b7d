/*
 * Runs the report-side stored procedures on SQL Server: it creates the ITA and monthly log tables,
 * applies a delivery report to its message row, moves rows to the log and tests the connection.
 * Calls use the JDBC escape form built from the inherited prefix and procedure names, run with
 * auto-commit off and commit on success. Failures roll back, and a SQLException becomes
 * DBException or SysException according to sqlStateCodeCheck. updateResult alone reads an incoming
 * report and may fire a callback after its commit.
 */
package ib.ita.db.mssql;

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

public class MSSQLRPTDBHandler extends RPTDBHandler {

	public MSSQLRPTDBHandler() {
	}

	public MSSQLRPTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}

	@Override
	public boolean createItaTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).
				append(cfSpItaCreate).append("() } ").toString();

		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return true;
	}

	@Override
	public boolean createItaLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;

		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).
				append(cfSpItaLogCreate).
				append("( ? ) } ").toString();

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// yearMonth is passed to the procedure unchanged as its only argument.
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return true;
	}

	@Override
	public int updateResult(IBPduItaReportReq pItaReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		int reportType = 1001;
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		String recipientNum = null;
		String logHead = null;
		int recipientOrder = 0;

		String userKey = null;
		String appUserId = null;

		long startTime = 0;
		long endTime = 0;

		try {
			// Checked inside the try so this DBException goes to the DBException handler, which
			// rolls back and rethrows it as is.
			if (conn == null || conn.isClosed() == true) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			reportType = pItaReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pItaReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pItaReportReq.getRecipientNum().getString(true));
			recipientOrder = pItaReportReq.getRecipientOrder();
			// An order of 0 means a single recipient; any other order, such as 2, marks a
			// broadcast.
			chBroadcastYn = (recipientOrder == 0) == true ? 'N' : 'Y';

			// The tag only feeds the log line: a missing or malformed tag, or an ita_extra without
			// these keys, leaves userKey and appUserId null and the update still runs.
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
			} catch (Exception e) {
				logger.error("Exception occurred. ", e);
				logger.error("ItaTag is null. Key={}", clientMsgKey);
			}

			if (logger.isTraceEnabled() == true) {
				logger.trace("reportType: {}", reportType);
				logger.trace("ClientMsgKey: {}", clientMsgKey);
				logger.trace("recipientNum: {}", hidePersonalInfo_r(recipientNum));
				logger.trace("recipientOrder: {}", recipientOrder);
				logger.trace("chBroadcastYn: {}", chBroadcastYn);
			}

			// Example: type 1003 with order 0 picks the talk result procedure; type 1003 with
			// order 2, or type 1001, leaves strQuery null.
			if (reportType == 1003 || reportType == 1004) {
				logHead = "TALK";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).
							append(cfSpItaTalkRsltUpdate).
							append("(?, ?, ?, ?, ?) } ").toString();
				}
			}
			// Any other report has no result procedure and is skipped.
			if (strQuery == null) {
				logger.info("RPT skipped, no result procedure: {}/reportType={}/recipientOrder={}", clientMsgKey, reportType, recipientOrder);
				// The finally block still runs and swallows the failed close of the null
				// statement; nothing has been executed.
				return 0;
			}

			cstmt = conn.prepareCall(strQuery);
			// The argument order must match the procedure: IB report code, rsId, client key, an
			// empty fourth value, then the result time, which getDateRslt gives as epoch
			// milliseconds.
			cstmt.setString(1, pItaReportReq.getItaReportCodeIB());
			cstmt.setString(2, pItaReportReq.getRsId());
			cstmt.setString(3, clientMsgKey);
			cstmt.setString(4, "");
			cstmt.setTimestamp(5, new Timestamp(pItaReportReq.getDateRslt()));

			// The timeout is applied only when the flag is exactly "Y"; setQueryTimeout counts
			// seconds.
			if (cfDbQueryTimeoutCheck.equals("Y") == true)
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			// The measured time covers both the update and the commit.
			startTime = System.currentTimeMillis();

			updatedCount = cstmt.executeUpdate();

			conn.commit();

			endTime = System.currentTimeMillis();

			// The recipient is masked, and the "<empty>" placeholder is logged as an empty string.
			logger.info("{} RPT: {}/{}/userKey={}/appUserId={}/updatedCnt={}/{}ms",
					logHead, clientMsgKey, hidePersonalInfo_r(recipientNum).equals("<empty>") ? "" : hidePersonalInfo_r(recipientNum),
							userKey, appUserId, updatedCount, (endTime - startTime));

			try {
				// The callback runs after the commit, only for type 1003 with callbacks on. Its
				// failure is logged, not thrown, so the committed update and its count still
				// return.
				if (reportType == 1003) {
					if (callbackManager.getUseItaCallback() == true) {
						itaCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum,
								pItaReportReq.getItaReportCodeIB(), "10000", pItaReportReq.getDateRslt());
					}
				}
			} catch (Exception e) {
				logger.error("Exception occurred when processing ITA REPORT callback doAfterDeque()", e);
			}
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw e;
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			// Any other failure, including unchecked ones from the report accessors, is rolled
			// back and wrapped in IBException.
			try { conn.rollback(); } catch (Exception e1) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return updatedCount;
	}

	@Override
	public int moveItaToLog() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			if (conn == null || conn.isClosed() == true) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).
					append(cfSpItaTalkLogMove).
					append("(?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			// Moves the rows of the configured ITA id; the count is what the procedure reports as
			// affected.
			cstmt.setString(1, cfItaId);
			updatedCount += cstmt.executeUpdate();
			cstmt.close();

			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return updatedCount;
	}

	@Override
	public int deleteIta() throws SysException {
		// Does no database work and reports zero rows.
		return 0;
	}

	@Override
	public int validationQuery() throws SysException {
		// With no connection check, a null conn throws an unchecked exception from
		// prepareStatement instead of a DBException.
		PreparedStatement pstmt = null;
		String validation = "select 1";

		try {
			pstmt = conn.prepareStatement(validation);
			// The row is never read; success means the query ran, and closing the statement also
			// closes its result set.
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		} catch (SQLException e) {
			logger.info(e.getMessage());
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} finally {
			try { pstmt.close(); } catch (Exception e) { }
		}

		// Always 0 on success; a failure is reported only by the exception.
		return 0;
	}
}
