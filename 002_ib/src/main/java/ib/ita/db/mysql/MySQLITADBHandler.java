/*
 * MySQL side of the ITA database handler: every action calls a stored procedure whose name is
 * cfDbSpPrefix followed by a configured procedure name. The setup calls (privilege check and the
 * two table creations) each run in a transaction that is committed on success and rolled back on
 * any failure. selectBanList loads ban rows into the shared IBBlockDB, and selectItaTran maps
 * fetched rows to ItaTranVO objects. For updates, a caller first gets a statement from
 * getStatementItaUpdate, fills and queues it through updateItaBatch, then runs the batch itself.
 * Failures are rethrown as DBException or SysException, chosen by sqlStateCodeCheck, or as
 * IBException for non-SQL errors.
 */
package ib.ita.db.mysql;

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

public class MySQLITADBHandler extends ITADBHandler {

	private String serviceType;

	public MySQLITADBHandler() { 
		super();
	}

	public MySQLITADBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	// 
	// Database Access Function
	//
	@Override
	public void init() throws IBException  {
		super.init();
	}

	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		String strQuery;

		strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("(); ")
					.toString();

		// The check runs before any JDBC call, so this failure needs no rollback.
		if (! isConnected()) throw new DBException("DB Connection is not available.");
		
		try {
			// Auto-commit is switched off and never switched back here, so the connection stays in
			// manual-commit mode after this call returns.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			// A failed rollback is ignored so that the original SQLException is the one reported.
			try { conn.rollback(); } catch (Exception e1) {}
			// SQL states accepted by sqlStateCodeCheck become a DBException carrying the driver
			// message; any other state is wrapped in SysException.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		// Every failure path throws, so this method never returns false.
		return true;
	}
	
	/**
	 * Same transaction and error handling as testDBPrivileges, but it calls the procedure named by
	 * cfSpCommonCreate.
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery;

		strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("(); ")
					.toString();

		if (! isConnected()) throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}
	
	/**
	 * Same transaction and error handling as testDBPrivileges, but it calls the procedure named by
	 * cfSpTalkCreate.
	 */
	@Override
	public boolean createItaTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery;

		strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpTalkCreate).append("(); ")
					.toString();

		if (! isConnected()) throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}
	
	//
	// Black List
	//
	@Override
	public int selectBanList() throws IBException {
		// Unlike the setup calls, this method does not touch auto-commit and never commits or
		// rolls back, so it runs in whatever mode the connection is already in.
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String strQuery;
		int count = 0;
		
		String banType = null;
		String content = null;
		String send_yn = null;
		
		if (! isConnected()) throw new DBException("DB Connection is not available.");

		strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ); ").toString();
		
		try {
			cstmt = conn.prepareCall(strQuery);
			// The single procedure argument is always the fixed string "3".
			cstmt.setString(1, "3");
			cstmt.execute();
			
			rs = cstmt.getResultSet();
			// Rows are added to the shared block DB instance, not to a local collection, so the
			// effect outlasts this call.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					
					// Every row is counted, but only C and T rows reach the block DB. For example,
					// rows typed R, C, T and X give a count of 4 with two block entries added.
					if (banType.equals("R")) {
						// ban type R is not registered in the block DB
					} else if (banType.equals("C")) {
						blockDB.addItaCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						blockDB.addItaMsgBlock(content, send_yn);
					}
					count += 1;
				}
				rs.close();
			}
			cstmt.clearParameters();
		} catch (SQLException e) {
			// No rollback is attempted on this path, unlike in the other methods.
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} finally {			
			try { rs.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}
		return count;
	}
	
	//
	// Info and Version for Database
	//
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql;
		
		// Only the first column, version(), is read. current_date is fetched but never used.
		sql = " SELECT version(), current_date ";
		
		if (! isConnected()) throw new DBException("DB Connection is not available.");

		try {
			pstmt = conn.prepareStatement(sql);
			// If several rows came back, the last one would set dbVersion. If none came back,
			// dbVersion would keep its earlier value.
			rset = pstmt.executeQuery();

			while (rset.next()) dbVersion = new StringBuilder("MySQL ").append(rset.getString(1)).toString();

			return true;
		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
	    } finally {
			try { rset.close(); } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}
	}

	@Override
	public List<ItaTranVO> selectItaTran(String priority, String itaId) throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		
		if (! isConnected()) throw new DBException("DB connection is not available.");
		
		List<ItaTranVO> itaTranVOList = new ArrayList<ItaTranVO>();
		
		try {
			// A transaction is opened only when itaId is non-empty. With an empty itaId, the
			// procedure's work is neither committed nor rolled back at the end.
			if (! itaId.equals(""))
				conn.setAutoCommit(false);
			
			// The four arguments are, in order: priority, cfTTL, itaId and cfDbBanCheck.
			String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpTalkTranSelect).append("(?, ?, ?, ?); ").toString();

			cstmt = conn.prepareCall(strQuery);	
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, itaId);
			cstmt.setString(4, cfDbBanCheck);
			rset = cstmt.executeQuery();
			
			// The shutdown flag is checked before each row, so a shutdown returns only part of the
			// rows and rolls the procedure's work back instead of committing it.
			while (rset.next() && (! ITA.isShutdown)) {
				// Some columns pass through StringUtil.nvl or nvlNoTrim. The rest, such as mt_pr,
				// msg_type and sender_key, are stored exactly as the driver returns them.
				ItaTranVO itaTranVO = new ItaTranVO();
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
				// The raw charset column is converted by pickEncoding before it is stored.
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

			// This block only applies when the transaction was opened above. With an empty itaId,
			// neither branch runs.
			if (! itaId.equals("")) {
				if (ITA.isShutdown)
					conn.rollback();
				else
					conn.commit();
			}
		} catch (SQLException e) {
			// This rollback runs even when itaId was empty and no transaction was opened here.
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { rset.close(); } catch (Exception e) {} 
			try { cstmt.close(); } catch (Exception e) {} 
			try { cstmtUp.close(); } catch (Exception e) {}			
		}
		// The list may be empty, or partial if shutdown interrupted the loop.
		return itaTranVOList;
	}
	
	/**
	 * No connection check is done here. The caller owns the returned statement, must close it, and
	 * fills its seven placeholders through updateItaBatch.
	 */
	@Override
	public CallableStatement getStatementItaUpdate() throws SQLException {
	    String sqlUpdate = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpTalkUpdate).append("(?, ?, ?, ?, ?, ?, ?)").toString();
        return conn.prepareCall(sqlUpdate);
	}

	/**
	 * Builds a five-placeholder call to cfSpTalkTranRsltUpdate. The caller fills, runs and closes
	 * the statement.
	 */
	@Override
	public CallableStatement getStatementItaRsltUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpTalkTranRsltUpdate).append("(?, ?, ?, ?, ?)").toString();
		return conn.prepareCall(sqlUpdate);
	}
	
	/**
	 * Fills the seven placeholders in the order the procedure call declares them, with argument 2
	 * fixed to "N" and argument 7 to an empty string. It only queues the call with addBatch, so
	 * the caller must run executeBatch and commit. It always returns true, and SQLException
	 * propagates without being wrapped.
	 */
	@Override
	public boolean updateItaBatch(CallableStatement cstmt, String tableDivi, 
			String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException{
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		
		// cfDbQueryTimeoutCheck must be non-null. The timeout is applied only when the setting is
		// exactly "Y".
		if (cfDbQueryTimeoutCheck.equals("Y")) {
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		}
		
		cstmt.addBatch();
		return true;
	}

}
