/*
 * Runs the ITA side of the PostgreSQL database work through stored procedures, each named by
 * cfDbSpPrefix plus a configured procedure name and called on the inherited conn. Setup calls such
 * as the privilege check and table creation each run one procedure in its own transaction and
 * commit it. selectBanList loads blocked callbacks and message texts into the block store, and
 * selectItaTran reads pending messages from a returned cursor into ItaTranVO objects. Result
 * updates are split: getStatementItaUpdate prepares the call, and updateItaBatch binds one row and
 * queues it. SQL errors become DBException when sqlStateCodeCheck accepts the SQLState, otherwise
 * SysException.
 */
package ib.ita.db.postgresql;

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

public class PostgreSQLITADBHandler extends ITADBHandler {

	private String serviceType = null;
	

	public PostgreSQLITADBHandler() {
		super();
	}
	
	public PostgreSQLITADBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		super.init();
		
	}	

	/**
	 * Succeeds only if the privilege-check procedure runs without error; every failure is thrown,
	 * so the method never returns false. Each rollback in a catch is guarded so its own failure
	 * cannot replace the original exception.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() } ")
		.toString();
		
		if (!isConnected())		throw new DBException("DB Connection is not available.");
		
		try {
			// Autocommit is turned off so the procedure's work commits or rolls back as one unit;
			// it is not restored afterwards, so later calls on this connection also run in
			// manual-commit mode.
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
			// When prepareCall failed, cstmt is still null; the exception from closing it is
			// swallowed like any other close error.
			try { cstmt.close(); } catch (Exception ee) {}
		}

		return true;
	}

	/**
	 * Same pattern as testDBPrivileges, running the common table creation procedure.
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ")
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
	 * Same pattern, running the talk table creation procedure.
	 */
	@Override
	public boolean createItaTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpTalkCreate).append("() } ")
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
	 * Returns the number of ban rows read, including rows of type R and of any unrecognized type,
	 * which are counted but not added to the block store.
	 */
	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		
		String banType = null;
		String content = null;
		String send_yn = null;
		
        if (!isConnected())		throw new DBException("DB Connection is not available.");
		
        // The first placeholder receives the procedure's return value, registered as Types.OTHER
        // and read back as a ResultSet cursor; the second is the single input argument.
        String strQuery = new StringBuilder()
        .append(" { ? = call ")
        .append(cfDbSpPrefix).append(cfSpCommonBanlist)
        .append("( ? ) } ")
        .toString();
        
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, java.sql.Types.OTHER);
			// #1. parameter setting
			cstmt.setString(2, "3");
			// #2. execute method
			cstmt.execute();
			// #3. get cursor
			rs = (ResultSet) cstmt.getObject(1);
			
			// Rows go to the block store from IBBlockDBFactory.getInstance(), with send_yn passed
			// alongside each content value.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					// C=callback block, T=message text block; R is not handled here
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
		} catch (SQLException e) {
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} finally {
			// Closing an already closed ResultSet has no effect under JDBC, so this close matters
			// only when an exception skipped the one inside the try.
			try { rs.close(); } catch (Exception ee) {}
			try { cstmt.close(); } catch (Exception ee) {}
		}
		
		return count;
		
	}

	/**
	 * Stores the server's version() text in dbVersion prefixed with "PostgreSQL "; with no row
	 * dbVersion keeps its previous value. Autocommit is left untouched, and any SQLException
	 * becomes SysException without the SQLState check.
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " SELECT version() ";
		
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		
		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			while (rset.next()) {
				dbVersion = new StringBuilder("PostgreSQL ").append(rset.getString(1)).toString();
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} finally {
			try { rset.close(); } catch (Exception ee) {}
			try { pstmt.close(); } catch (Exception ee) {}
		}
		return true;
	}

	/**
	 * Maps each cursor row to an ItaTranVO in cursor order. With an empty itaId the call runs
	 * under whatever autocommit mode the connection already has, and this method neither commits
	 * nor rolls back.
	 */
	@Override
	public List<ItaTranVO> selectItaTran(String priority, String itaId) throws IBException {
		CallableStatement cstmt = null;
		ResultSet rset = null;
		
		if (!isConnected()) throw new DBException("DB connection is not available.");
		
		List<ItaTranVO> itaTranVOList = new ArrayList<ItaTranVO>();
		
		try {
			
			if (!itaId.equals("")) {
				conn.setAutoCommit(false);
			}
			
    		String strQuery = new StringBuilder()
    		.append(" { ? = call ")
    		.append(cfDbSpPrefix).append(cfSpTalkTranSelect)
    		.append("(?, ?, ?, ?) } ")
    		.toString();
    		
            if (logger.isDebugEnabled()) {
    			logger.debug("priority: {}", priority);
    			logger.debug("cfTTL: {}", cfTTL);
    			logger.debug("ita_id: {}", itaId);
    			logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
    		}
    		
    		cstmt = conn.prepareCall(strQuery);
    		
    		// #1. parameter setting
    		cstmt.registerOutParameter(1, java.sql.Types.OTHER);
    		// Argument order must match the procedure: priority, TTL, ITA id and ban-check flag,
    		// after the return cursor at index 1.
    		cstmt.setString(2, priority);
    		cstmt.setInt(3, cfTTL);
    		cstmt.setString(4, itaId);
    		cstmt.setString(5, cfDbBanCheck);
    		// #2. execute method
    		cstmt.execute();
    		// #3. get cursor
    		rset = (ResultSet) cstmt.getObject(1);
    		
    		// Checking ITA.isShutdown stops the loop early, so during shutdown the list may hold
    		// only part of the fetched rows, and the procedure's work is rolled back, not committed.
    		while (rset.next() && !ITA.isShutdown) {
    			ItaTranVO itaTranVO = new ItaTranVO();
    			// Columns such as mt_pr, msg_type, ban_type and sender_key are stored exactly as
    			// read and may be null; priority and subject go through nvlNoTrim, most other text
    			// columns through nvl.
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
    		} // end of while::loop
            
    		// The commit (or, on shutdown, the rollback) runs only when this method itself turned
    		// autocommit off for a non-empty itaId.
    		if (!itaId.equals("")) {
    			if (ITA.isShutdown) conn.rollback();
    			else conn.commit();
            }
		} catch (SQLException e) {
			
			// A null itaId makes the itaId.equals at the top of the try throw a
			// NullPointerException; this null check keeps the catch from failing the same way, so
			// that exception ends up wrapped in IBException.
			if (itaId != null && !itaId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) {}
			}
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} catch (Exception e) {
			if (itaId != null && !itaId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) {}
			}
			throw new IBException(e);
		} finally {
			try { rset.close(); } catch (Exception ee) {}
			try { cstmt.close(); } catch (Exception ee) {}
		}
		
		return itaTranVOList;
	}
	
	
	
	
	/**
	 * Returns a new statement for the seven-argument talk update procedure; the caller owns it,
	 * must close it, and binds rows onto it with updateItaBatch.
	 */
	@Override
    public CallableStatement getStatementItaUpdate() throws SQLException {
        String sqlUpdate = new StringBuilder()
        .append(" { call ")
        .append(cfDbSpPrefix).append(cfSpTalkUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ")
        .toString();
        
		return conn.prepareCall(sqlUpdate);
	}
	
	
	@Override
	public CallableStatement getStatementItaRsltUpdate() throws SQLException {
		String sqlUpdate = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpTalkTranRsltUpdate).append("(?, ?, ?, ?, ?) }")
		.toString();
		
		return conn.prepareCall(sqlUpdate);
	}
	
	/**
	 * Queues one row with addBatch; nothing is sent until the caller runs executeBatch, and
	 * committing is also the caller's job. Always returns true, as a bind failure throws
	 * SQLException instead.
	 */
	@Override
	public boolean updateItaBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException{
		cstmt.setString(1, tableDivi);
		// Arguments 2 and 7 are fixed to "N" and an empty string for every row.
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");

		// The timeout applies only when the flag is exactly "Y", case-sensitive; setQueryTimeout
		// takes the value in seconds.
		if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
		
		cstmt.addBatch();
		
		return true;
	}
	
}
