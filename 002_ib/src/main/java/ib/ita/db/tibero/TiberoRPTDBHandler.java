/*
 * Runs the report database's stored procedures through JDBC callable statements. Each name is
 * built from the prefix, package and procedure settings held by RPTDBHandler. Each write method
 * turns auto-commit off, makes one call, then commits. On failure it rolls back and maps the
 * error: an SQLException becomes DBException when sqlStateCodeCheck accepts its SQL state and
 * SysException otherwise; any other error is wrapped as IBException or SysException. The
 * connection conn, the settings, logger and callback objects are all shared state from the parent
 * class. updateResult also logs with the recipient number masked, and for type 1003 notifies the
 * ITA callback after committing.
 */
package ib.ita.db.tibero;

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

/**
 * Tibero report handler: the Oracle one's procedure calls, each wrapped in an anonymous
 * " begin package.procedure(...); end; " block built from the configured prefix and package.
 */
public class TiberoRPTDBHandler extends RPTDBHandler
{
	public TiberoRPTDBHandler()
	{
		super();
	}

	/**
	 * The index is passed to RPTDBHandler; updateResult later reports it to the callback as
	 * dbIndex.
	 */
	public TiberoRPTDBHandler(int intDbIndex)
	{
		super(intDbIndex);
	}

	@Override
	public void init() throws IBException
	{
		super.init();
	}

	@Override
	public boolean createItaTable() throws IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery;

		// The result has the form " begin <prefix><package>.<procedure>; end; " with no bind
		// parameters.
		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpItaCreate).append("; \n ")
			.append(" end; \n ")
			.toString();

		// Checked before the try, so this DBException skips the rollback handlers below.
		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// The timeout is set only when the flag is exactly "Y"; otherwise the call may run
			// without a limit.
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			// The SQL state decides the category: a state that sqlStateCodeCheck accepts gives
			// DBException, any other gives SysException.
			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (Exception e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw new IBException(e);
		}
		finally
		{
			// cstmt is still null if prepareCall failed; the resulting exception is swallowed here
			// so the first error is the one thrown.
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	@Override
	public boolean createItaLogTable(String yearMonth) throws IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery;

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpItaLogCreate).append("( ? ); \n ")
			.append(" end; \n ")
			.toString();

		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// yearMonth is the only bind parameter, passed through unchanged to the procedure.
			cstmt.setString(1, yearMonth);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (Exception e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw new IBException(e);
		}
		finally
		{
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * As in the Oracle handler, only report types 1003 and 1004 with recipient order 0 build a
	 * query; any other report is logged and skipped, and 0 is returned.
	 */
	@Override
	public int updateResult(IBPduItaReportReq pItaReportReq) throws DBException, SysException, IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery = null;
		int					updatedCount = 0;

		// Placeholder defaults, overwritten from the request before any are used.
		int					reportType = 1001;
		char				chBroadcastYn = 'N';
		String				clientMsgKey = null;
		String				recipientNum = null;
		int					recipientOrder = 0;
		String				logHead = null;

		String				userKey = null;
		String				appUserId = null;
		long				startTime = 0L;
		long				endTime = 0L;

		try
		{
			// Thrown inside the try, so the DBException handler below rolls back and rethrows this
			// same exception.
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			reportType = pItaReportReq.getReportType();

			clientMsgKey = StringUtil.nvl(pItaReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pItaReportReq.getRecipientNum().getString(true));
			recipientOrder = pItaReportReq.getRecipientOrder();

			// An order of 0 marks a single-recipient report; any other order is treated as a
			// broadcast and gets no query below.
			chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';

			// The tag only feeds the log line; a missing or malformed tag is logged and skipped.
			try
			{
				ItaTag itaTag = ItaTag.getItaTagFromJson(pItaReportReq.getItaTag().getString(true));

				JsonElement userKeyJsonElement = itaTag.getIta_extra().get("user_key");
				if (userKeyJsonElement != null) {
					userKey = StringUtil.nvl(userKeyJsonElement.getAsString());
				}

				JsonElement appUserIdJsonElement = itaTag.getIta_extra().get("app_user_id");
				if (appUserIdJsonElement != null) {
					appUserId = StringUtil.nvl(appUserIdJsonElement.getAsString());
				}
			}
			catch (Exception e)
			{
				logger.error("Exception occurred. ", e);
				logger.error("ItaTag is null. Key={}", clientMsgKey);
			}

			// Example: type 1003 with order 0 builds the call; type 1003 with order 2, or type
			// 1001, leaves strQuery null.
			if (reportType == 1003 || reportType == 1004)
			{
				logHead = "TALK";
				if (chBroadcastYn == 'N')
				{
					strQuery =
						new StringBuilder(" begin ")
						.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpItaTalkRsltUpdate).append("(?, ?, ?, ?, ?); \n ")
						.append(" end; \n ")
						.toString();
				}
			}
			if (strQuery == null) {
				logger.info("RPT skipped, no result procedure: {}/reportType={}/recipientOrder={}", clientMsgKey, reportType, recipientOrder);
				// Returns before prepareCall, so nothing runs and nothing is committed; the
				// finally still runs with a null cstmt.
				return 0;
			}

			cstmt = conn.prepareCall(strQuery);

			// Bind order: report code, RS id, client key, an empty fourth value, then the result
			// time.
			cstmt.setString(1, pItaReportReq.getItaReportCodeIB());
			cstmt.setString(2, pItaReportReq.getRsId());
			cstmt.setString(3, clientMsgKey);
			cstmt.setString(4, "");
			// The result time is taken as milliseconds since the epoch.
			cstmt.setTimestamp(5, new Timestamp(pItaReportReq.getDateRslt()));

			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

			// The logged duration covers both the update and the commit.
			startTime = System.currentTimeMillis();
			updatedCount = cstmt.executeUpdate();
			conn.commit();
			endTime = System.currentTimeMillis();

			// The masked number is logged as blank when masking yields "<empty>";
			// hidePersonalInfo_r is called twice with the same input.
			logger.info("{} RPT: {}/{}/userKey={}/appUserId={}/updatedCnt={}/{}ms",
					new Object[]{logHead, clientMsgKey,
							hidePersonalInfo_r(recipientNum).equals("<empty>") ? "" : hidePersonalInfo_r(recipientNum),
							userKey, appUserId, updatedCount, (endTime - startTime)});

			// After the commit: a callback failure is only logged.
			try
			{
				// Only type 1003 reaches the callback; type 1004 is committed and logged but the
				// callback is not called.
				if (reportType == 1003 && callbackManager.getUseItaCallback()) {
					itaCallback.doAfterDeque(
							dbIndex, clientMsgKey, recipientOrder, recipientNum,
							pItaReportReq.getItaReportCodeIB(), "10000", pItaReportReq.getDateRslt());
				}
			}
			catch (Exception e)
			{
				// The count is still returned; the commit has already been made and is not undone.
				logger.error("Exception occurred when processing ITA REPORT callback doAfterDeque()", e);
			}
		}
		catch (DBException e)
		{
			// DBException is caught before the general Exception handler, so it is rethrown as is
			// rather than wrapped in IBException.
			try { conn.rollback(); } catch (Exception intE) {}

			throw e;
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (Exception e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw new IBException(e);
		}
		finally
		{
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}

	@Override
	public int moveItaToLog() throws SysException
	{
		CallableStatement	cstmt = null;
		String				strQuery = null;
		int					updatedCount = 0;

		try
		{
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			// The log-move procedure takes one parameter, this instance's cfItaId.
			strQuery =
				new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpItaTalkLogMove).append("(?); \n ")
				.append(" end; \n ")
				.toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfItaId);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

			// executeUpdate's count for a call block is whatever the driver reports, not a number
			// of rows the procedure moved.
			updatedCount += cstmt.executeUpdate();

			cstmt.close();

			conn.commit();
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (DBException e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw e;
		}
		catch (Exception e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw new SysException(e);
		}
		finally
		{
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}

	// Nothing is deleted (TranDeleter deletes only for types 3 and 4).
	@Override
	public int deleteIta() throws SysException
	{
		return 0;
	}

	@Override
	public int validationQuery() throws SysException
	{
		PreparedStatement	pstmt = null;
		String				validation = "select 1 from dual";

		try
		{
			// Only success matters: the result set is never read, and success always returns 0.
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			logger.debug("SELECT query is completed..");
		}
		catch (SQLException sqlE)
		{
			// Logged at info level before the same SQL state mapping as the write methods, with no
			// rollback since nothing was written.
			logger.info(sqlE.getMessage());

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		finally
		{
			try { pstmt.close(); } catch (Exception e) {}
		}

		return 0;
	}
}
