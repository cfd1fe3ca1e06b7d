/*
 * Runs the message-transaction database work against Tibero by wrapping stored procedures in
 * anonymous begin…end blocks, built from the inherited prefix, package and procedure-name
 * settings. The setup calls (privilege check, common table creation and ITA table creation) each
 * run in their own manual transaction on the shared inherited connection: execute, then commit, or
 * roll back on failure. selectBanList loads ban rows into the block database. selectItaTran reads
 * pending transactions through a cursor out parameter into value objects. The update methods hand
 * the caller a prepared call that updateItaBatch fills and queues. Every database method checks
 * isConnected before doing any work.
 */
package ib.ita.db.tibero;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.ita.block.IBBlockDB;
import ib.ita.block.IBBlockDBFactory;
import ib.ita.db.ITADBHandler;
import ib.ita.main.ITA;
import ib.ita.vo.ItaTranVO;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TiberoITADBHandler extends ITADBHandler
{
	private String serviceType;

	public TiberoITADBHandler()
	{
		super();
	}

	public TiberoITADBHandler(int intDbIndex)
	{
		super(intDbIndex);
	}

	@Override
	public void init() throws IBException
	{
		super.init();
	}

	@Override
	public boolean testDBPrivileges() throws IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery;

		// The call text is an anonymous PL/SQL block: with prefix P, package K and procedure C it
		// reads " begin PK.C; end; ", so the prefix is joined straight onto the package name with
		// no separator.
		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCheckPriv).append("; \n ")
			.append(" end; \n ")
			.toString();

		// The check comes before the try, so a missing connection throws DBException without any
		// rollback attempt.
		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			// Autocommit is switched off so the procedure's changes are held until the commit
			// below and can be rolled back on failure; the connection is left in manual-commit
			// mode afterwards.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// The timeout, in seconds as JDBC defines it, is applied only when the flag is exactly
			// "Y"; any other value, including "y", leaves the driver default.
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			// sqlStateCodeCheck on the SQL state picks the exception type: DBException, keeping
			// message and cause, when it returns true, and SysException otherwise.
			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (Exception e)
		{
			// Any non-SQL failure is also rolled back, then wrapped in IBException.
			try { conn.rollback(); } catch (Exception intE) {}

			throw new IBException(e);
		}
		finally
		{
			try { cstmt.close(); } catch (Exception e) {}
		}

		// Success is the only path that returns; every failure leaves by an exception, so callers
		// never receive false.
		return true;
	}

	@Override
	public boolean createCommonTable() throws IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery;

		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCreate).append("; \n ")
			.append(" end; \n ")
			.toString();

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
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

	@Override
	public boolean createItaTable() throws IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery;

		// Uses the ITA package rather than the common one, so cfPkgIta together with
		// cfSpTalkCreate decides which procedure builds the tables.
		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkCreate).append("; \n ")
			.append(" end; \n ")
			.toString();

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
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
	 * Loads ban rules into the block database and returns how many cursor rows were read.
	 */
	@Override
	public int selectBanList() throws IBException
	{
		CallableStatement	cstmt = null;
		ResultSet			rs = null;
		String				strQuery;

		int					count = 0;
		String				banType = null;
		String				content = null;
		String				send_yn = null;

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		// The procedure takes two placeholders: the first is the cursor returned as an out
		// parameter, the second an input fixed to "3".
		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonBanlist).append("(?, ?); \n ")
			.append(" end; \n ")
			.toString();

		try
		{
			// No autocommit change or commit is made here, so the call runs under whatever commit
			// mode the connection already has.
			cstmt = conn.prepareCall(strQuery);
			// driver-specific cursor type for the out parameter
			cstmt.registerOutParameter(1, -17);
			cstmt.setString(2, "3");
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.execute();

			rs = (ResultSet) cstmt.getObject(1);

			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null)
			{
				while (rs.next())
				{
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// Type C rows go to the callback block list and type T rows to the message
					// block list, each with its send_yn flag; R and any other type are stored
					// nowhere but still counted, so rows C, T, R return 3 with two entries added.
					if (banType.equals("R")) {
					} else if (banType.equals("C")) {
						blockDB.addItaCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						blockDB.addItaMsgBlock(content, send_yn);
					}

					count++;
				}
				rs.close();
			}

			cstmt.clearParameters();
		}
		catch (SQLException sqlE)
		{
			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		finally
		{
			try { rs.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}

		return count;
	}

	/**
	 * Stores the first column of the version view in the inherited dbVersion field; rownum = 1
	 * limits the result to one row, and with no rows dbVersion keeps its earlier value.
	 */
	@Override
	public boolean selectDbInfo() throws IBException
	{
		PreparedStatement	pstmt = null;
		ResultSet			rset = null;
		String				sql;

		sql =
			" select * from vt_version where rownum = 1 ";

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			while (rset.next()) {
				dbVersion = rset.getString(1);
			}
		}
		catch (SQLException sqlE)
		{
			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		finally
		{
			try { rset.close(); } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	@Override
	public List<ItaTranVO> selectItaTran(String priority, String itaId) throws IBException
	{
		CallableStatement	cstmt = null;
		ResultSet			rset = null;
		String				strQuery;

		if (!isConnected()) throw new DBException("DB connection is not available.");

		List<ItaTranVO> itaTranVOList = new ArrayList<ItaTranVO>();

		try
		{
			//트랜잭션 테이블에서 데이터를 내려받기 위해서 select
			if (!itaId.equals("")) { conn.setAutoCommit(false); }

			strQuery =
				new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkTranSelect).append("(?, ?, ?, ?, ?); \n ")
				.append(" end; \n ")
				.toString();

			cstmt =conn.prepareCall(strQuery);
			// driver-specific cursor type for the out parameter
			cstmt.registerOutParameter(1, -17);
			// Bind order follows the procedure's signature: cursor out, priority, cfTTL, ITA id,
			// then the ban-check setting.
			cstmt.setString(2, priority);
			cstmt.setInt(3, cfTTL);
			cstmt.setString(4, itaId);
			cstmt.setString(5, cfDbBanCheck);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			// Checking the shutdown flag stops the read early: the rows already read are returned,
			// so the list may hold fewer rows than the cursor, and the procedure's work is rolled
			// back instead of committed.
			while (rset.next() && !ITA.isShutdown)
			{
				ItaTranVO itaTranVO = new ItaTranVO();

				itaTranVO.setMtPr(rset.getString("mt_pr"));
				// Priority and subject pass through nvlNoTrim and most other text columns through
				// nvl, while mt_pr, msg_type, ban_type, send_yn, sender_key, response_method,
				// ad_flag, the image columns and kko_btn_info are stored exactly as read.
				itaTranVO.setPriority(StringUtil.nvlNoTrim(rset.getString("priority")));
				itaTranVO.setSubject(StringUtil.nvlNoTrim(rset.getString("subject")));
				itaTranVO.setContent(StringUtil.nvl(rset.getString("content")));
				itaTranVO.setCallback(StringUtil.nvl(rset.getString("callback")));
				itaTranVO.setRecipientNum(StringUtil.nvl(rset.getString("recipient_num")));
				itaTranVO.setCountryCode(StringUtil.nvl(rset.getString("country_code")));
				itaTranVO.setDateClientReq(rset.getTimestamp("date_client_req"));
				itaTranVO.setRegDate(rset.getTimestamp("reg_date"));
				itaTranVO.setMsgType(rset.getString("msg_type"));
				itaTranVO.setCryptoYn(StringUtil.nvl(rset.getString("crypto_yn")));
				itaTranVO.setServiceType(StringUtil.nvl(rset.getString("service_type")));
				itaTranVO.setTtl(rset.getInt("ttl"));
				itaTranVO.setCharset(pickEncoding(rset.getString("charset")));
				itaTranVO.setBanType(rset.getString("ban_type"));
				itaTranVO.setSendYn(rset.getString("send_yn"));
				itaTranVO.setSenderKey(rset.getString("sender_key"));
				itaTranVO.setTemplateCode(StringUtil.nvl(rset.getString("template_code")));
				itaTranVO.setResponseMethod(rset.getString("response_method"));

				itaTranVO.setAdFlag(rset.getString("ad_flag"));

				itaTranVO.setImgUrl(rset.getString("img_url"));
				itaTranVO.setImgLink(rset.getString("img_link"));

				itaTranVO.setKkoBtnInfo(rset.getString("kko_btn_info"));

				itaTranVO.setUserKey(StringUtil.nvl(rset.getString("user_key")));
				itaTranVO.setAppUserId(StringUtil.nvl(rset.getString("app_user_id")));
				itaTranVO.setOptionalData(StringUtil.nvl(rset.getString("optional_data")));

				itaTranVOList.add(itaTranVO);
			}

			if (!itaId.equals("")) {
				if (ITA.isShutdown) conn.rollback();
				else conn.commit();
			}
		}
		catch (SQLException sqlE)
		{
			// Rollback is attempted under the same non-empty itaId condition that turned
			// autocommit off, with a null check added.
			if (itaId != null && !itaId.equals("")) {
				try { conn.rollback(); } catch (Exception e) {}
			}

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (Exception e)
		{
			if (itaId != null && !itaId.equals("")) {
				try { conn.rollback(); } catch (Exception intE) {}
			}

			throw new IBException(e);
		}
		finally
		{
			try { rset.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}

		// With no rows, or with shutdown already set when the first row is read, an empty list is
		// returned.
		return itaTranVOList;
	}

	/**
	 * Returns an open call with seven placeholders for the ITA update procedure; the caller owns
	 * and closes it, and fills it through updateItaBatch.
	 */
	@Override
	public CallableStatement getStatementItaUpdate() throws SQLException
	{
		String	sqlUpdate =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkUpdate).append("(?, ?, ?, ?, ?, ?, ? ); \n ")
			.append(" end; \n ")
			.toString();

		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * This call has five placeholders, so it needs a five-value binding rather than
	 * updateItaBatch's seven.
	 */
	@Override
	public CallableStatement getStatementItaRsltUpdate() throws SQLException
	{
		String sqlUpdate =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkTranRsltUpdate).append("(?, ?, ?, ?, ?); \n ")
			.append(" end; \n ")
			.toString();

		return conn.prepareCall(sqlUpdate);
	}

	/**
	 * Only binds and queues one set of values with addBatch; nothing reaches the database until
	 * the caller runs executeBatch and commits as its commit mode requires.
	 */
	@Override
	public boolean updateItaBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException
	{
		cstmt.setString(1, tableDivi);
		// Parameter 2 is always "N" and parameter 7 always an empty string; only the other five
		// vary per call.
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");

		// The timeout is set again for every queued row on the same statement, so the last value
		// set applies when the batch runs.
		if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
		cstmt.addBatch();

		return true;
	}
}
