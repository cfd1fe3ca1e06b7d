/*
 * Runs the DB2 stored procedures that the messaging side needs, on the connection inherited from
 * ITADBHandler. Each call is written as "call " plus the configured procedure prefix and name,
 * with one "?" for each argument. Setup procedures (privilege check, common and message table
 * creation) each run in their own transaction, which is committed on success or rolled back on
 * failure. selectBanList loads ban rows into the shared block store, and selectItaTran reads
 * pending rows into ItaTranVO objects. Updates use a statement from getStatementItaUpdate that the
 * caller fills through updateItaBatch and then executes as a batch. SQL errors become DBException
 * when sqlStateCodeCheck accepts the SQL state, and SysException otherwise.
 */
package ib.ita.db.db2;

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
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DB2ITADBHandler extends ITADBHandler {
	private String serviceType;

	public DB2ITADBHandler() {
		super();
	}

	public DB2ITADBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}

	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		// The query is built before the connection check, and only the configured prefix and
		// procedure name vary between calls.
		String strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("()").toString();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// Auto-commit is turned off so that the whole procedure is committed, or rolled back
			// on error, as one unit.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();

		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			// The SQL state of the error decides between DBException and SysException. The
			// rollback above is attempted first, and any failure of the rollback is ignored so it
			// cannot hide the original error.
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			// Non-SQL failures, such as a runtime exception from the driver, are wrapped in
			// IBException after the same rollback.
			throw new IBException(e);
		} finally {
			try {
				// cstmt is still null if prepareCall failed. The resulting exception is swallowed
				// here, so it never replaces the exception already being thrown.
				cstmt.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("()").toString();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();

		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public boolean createItaTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpTalkCreate).append("()").toString();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();

		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		String banType = null;
		String content = null;
		String send_yn = null;

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("(?)").toString();

		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, "3");

			cstmt.execute();
			// getResultSet returns null when the procedure produced no result set. In that case
			// the loop is skipped and the method returns 0.
			rs = cstmt.getResultSet();

			// Each matching row is added to the block store returned by
			// IBBlockDBFactory.getInstance(), and the send_yn value is passed along with it.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// Rows of type R are read but nothing is added to the block store. Rows of any
					// type other than R, C and T are likewise only counted.
					if (banType.equals("R")) {
						// no block for type "R"
					} else if (banType.equals("C")) { // STOP_CALLBACK
						blockDB.addItaCbBlock(content, send_yn);
					} else if (banType.equals("T")) { // STOP_TEXT
						blockDB.addItaMsgBlock(content, send_yn);
					}
					// The count covers every row read, not only the rows added to the block store.
					// For example, rows of type R, C and X give a count of 3.
					count++;
				}
				rs.close();
			}

			cstmt.clearParameters();

		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return count;
	}

	@Override
	public boolean selectDbInfo() throws IBException {
		DatabaseMetaData dbmd = null;

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			dbmd = conn.getMetaData();
		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		}

		return true;
	}

	@Override
	public List<ItaTranVO> selectItaTran(String priority, String itaId) throws IBException {
		CallableStatement cstmt = null;
		ResultSet rset = null;
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		List<ItaTranVO> itaTranVOList = new ArrayList<ItaTranVO>();

		try {
			if (!itaId.equals("")) { 
				conn.setAutoCommit(false);
			}

			// The four arguments are, in order: the priority, the configured TTL, itaId, and the
			// configured ban-check value.
			String strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpTalkTranSelect).append("(?, ?, ?, ?)").toString();

			if (logger.isDebugEnabled()) {
				logger.debug("priority: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("ita_id: {}", itaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);

			cstmt.setString(3, itaId);
			cstmt.setString(4, cfDbBanCheck);
			// The timeout applies only when the flag is exactly "Y". Any other value, including
			// "y", leaves the driver default.
			if (cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);

			rset = cstmt.executeQuery();

			// Stops reading once shutdown is flagged, so the list may hold only part of the result
			// set; the procedure's work is then rolled back instead of committed.
			while (rset.next() && !ITA.isShutdown) {
				ItaTranVO itaTranVO = new ItaTranVO();
				
				// Columns read with a plain getString and no StringUtil call, such as mt_pr,
				// msg_type, ban_type and sender_key, reach their setters as null when the column
				// is SQL NULL.
				itaTranVO.setMtPr(rset.getString("mt_pr"));		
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
				// The raw charset column is mapped through the inherited pickEncoding before it is
				// stored.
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

			// This uses the same empty check as the auto-commit switch above, so commit and
			// rollback happen only in transactions this method opened.
			if (!itaId.equals("")) {
				if (ITA.isShutdown) {
					conn.rollback();
				} else {
					conn.commit();
				}
			}
		} catch (SQLException e) {
			// This check repeats the null test because the failure may have come from itaId.equals
			// itself, when itaId was null.
			if (itaId != null && !itaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception e1) {
				}
			}
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			if (itaId != null && !itaId.equals("")) {
				try {
					conn.rollback();
				} catch (Exception e1) {
				}
			}
			throw new IBException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		// The list is empty when the procedure returned no rows, and can be partial when shutdown
		// stopped the loop.
		return itaTranVOList;
	}

	@Override
	public CallableStatement getStatementItaUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpTalkUpdate).append("(?, ?, ?, ?, ?, ?, ?)")
				.toString();

		return conn.prepareCall(sqlUpdate);
	}

	@Override
	public CallableStatement getStatementItaRsltUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpTalkTranRsltUpdate)
				.append("(?, ?, ?, ?, ?)").toString();

		return conn.prepareCall(sqlUpdate);
	}

	@Override
	public boolean updateItaBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus,
			String reportCode) throws SQLException {
		// Parameter 2 is always "N" and parameter 7 is always an empty string. Only the other five
		// come from the arguments.
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");

		// The timeout is set again on each call because the same statement is reused across the
		// whole batch.
		if (cfDbQueryTimeoutCheck.equals("Y")) {
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		}

		// addBatch only queues the row and nothing runs in the database yet. The method always
		// returns true.
		cstmt.addBatch();
		return true;
	}
}
