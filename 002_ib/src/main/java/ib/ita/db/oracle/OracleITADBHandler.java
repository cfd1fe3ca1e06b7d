/*
 * Drives Oracle package procedures through anonymous PL/SQL blocks of the form " begin
 * <prefix><package>.<procedure>(...); end; ", with names taken from fields inherited from
 * ITADBHandler. The privilege check and the two table-creation methods each run one block inside a
 * manually committed transaction and map SQL errors through sqlStateCodeCheck. selectBanList and
 * selectItaTran read ref cursors returned as out parameter 1: the first fills the shared block
 * list, the second builds the ItaTranVO list of messages to send. The two getStatement methods and
 * updateItaBatch prepare batched update calls that the caller binds, executes, commits and closes.
 */
package ib.ita.db.oracle;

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

public class OracleITADBHandler extends ITADBHandler {
	private String serviceType;

	
	public OracleITADBHandler() {
	}
	
	
	/**
	 * The index is stored by the superclass.
	 */
	public OracleITADBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	
	@Override
	public void init() throws IBException {
		super.init();
	}
	
	
	/**
	 * DB 권한 체크
	 * @return boolean
	 * @throws DBException
	 * @throws SysException
	 * @throws IBException
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		CallableStatement cstmt = null;
		// Example: with prefix "P_", package "PKG" and procedure "CHK", the text is " begin
		// P_PKG.CHK; \n  end; \n ".
		String strQuery = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCheckPriv).append("; \n ")
			.append(" end; \n ")	
				.toString();
		
		if ( isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// DB AutoCommit Setting.
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			// The timeout applies only when the flag is exactly "Y" (case-sensitive); JDBC reads
			// the value in seconds.
			if ( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			// The update count is ignored; the check passes simply by not throwing.
			cstmt.executeUpdate();
			
			conn.commit();
		} catch (SQLException e1) {
			// A failing rollback is swallowed so that the original SQL error is the one reported.
			try { conn.rollback(); } catch (Exception e) {}
			if ( sqlStateCodeCheck(e1.getSQLState()) ) {
				throw new DBException(e1.getMessage(), e1);
			} else {
				throw new SysException(e1);
			}
		} catch (Exception e2) {
			try { conn.rollback(); } catch (Exception e) {}
			throw new IBException(e2);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		
		return true;
	}

	
	/**
	 * Common Table 생성을 스토어드 프로시저를 사용하여 생성 요청
	 * @return boolean
	 * @throws DBException
	 * @throws SysException
	 * @throws IBException
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCreate).append("; \n ")
			.append(" end; \n ")
				.toString();
		
		if ( isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// DB AutoCommit Setting.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			if ( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			// Same shape as the privilege check: one parameterless block, committed on success.
			cstmt.executeUpdate();
			
			conn.commit();
		} catch (SQLException e1) {
			try { conn.rollback(); } catch (Exception e) {}
			if ( sqlStateCodeCheck(e1.getSQLState()) ) {
				throw new DBException(e1.getMessage(), e1);
			} else {
				throw new SysException(e1);
			}
		} catch (Exception e2) {
			try { conn.rollback(); } catch (Exception e) {}
			throw new IBException(e2);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		
		return true;
	}

	
	/**
	 * ITA 테이블의 생성을 스토어드 프로시저를 불러서 생성요청
	 * @return boolean
	 * @throws DBException
	 * @throws SysException
	 * @throws IBException
	 */
	@Override
	public boolean createItaTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkCreate).append("; \n ")
			.append(" end; \n ")
				.toString();
		
		if ( isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// DB AutoCommit Setting.
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			if ( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			// Creates the talk table through the ITA package, not the common package.
			cstmt.executeUpdate();
			
			conn.commit();
		} catch (SQLException e1) {
			try { conn.rollback(); } catch (Exception e) {}
			if ( sqlStateCodeCheck(e1.getSQLState()) ) {
				throw new DBException(e1.getMessage(), e1);
			} else {
				throw new SysException(e1);
			}
		} catch (Exception e2) {
			try { conn.rollback(); } catch (Exception e) {}
			throw new IBException(e2);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		
		return true;
	}


	/**
	 * 금지 목록 정보를 가져와서 BlockList에 추가
	 * ban_type : C(콜백번호), T(메세지)만 처리
	 * @return int
	 * @throws DBException
	 * @throws SysException
	 * @throws IBException
	 */
	@Override
	public int selectBanList() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		
		String banType = null;
		String content = null;
		String send_yn = null;
		
		if ( isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonBanlist).append("(?, ?); \n ")
			.append(" end; \n ")
				.toString();
		
		try {
			cstmt = conn.prepareCall(strQuery);
			// -10: Oracle cursor type
			cstmt.registerOutParameter(1, -10);
			// Parameter 1 is the cursor out parameter; the fixed value "3" is the procedure's only
			// input.
			cstmt.setString(2, "3");
			if ( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			// The ref cursor comes back as a ResultSet; a null cursor skips the loop and the
			// method returns 0.
			rs = (ResultSet) cstmt.getObject(1);

			// Rows go into the process-wide block DB singleton. Whether a repeated load adds
			// duplicates depends on IBBlockDB.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
            if (rs != null) {
	            while (rs.next()) {
		            banType = rs.getString("ban_type");
		            content = rs.getString("content");
		            send_yn = rs.getString("send_yn");
					if ( banType.equals("R") ) {
						// R 은 처리하지 않음
					} else if ( banType.equals("C") ) { // callback
						blockDB.addItaCbBlock(content, send_yn);
					} else if ( banType.equals("T") ) { // content
						blockDB.addItaMsgBlock(content, send_yn);
					}
		            // Every row read is counted, including R rows and unknown types that add
		            // nothing to the block list.
		            count++;
	            }
            
	            rs.close();
            }
			cstmt.clearParameters();
		} catch (SQLException e1) {
			// There is no rollback because this method never turns auto-commit off.
			if ( sqlStateCodeCheck(e1.getSQLState()) ) {
				throw new DBException(e1.getMessage(), e1);
			} else {
				throw new SysException(e1);
			}
		} finally {
			try { rs.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}
		
		return count;
	}


	/**
	 * View version.
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// v$version is Oracle's version view; rownum = 1 limits the result to one row.
		String sql = " select * from v$version where rownum = 1 ";
		
		if ( isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			
			// Only the last row read is kept. With no rows, dbVersion keeps its earlier value and
			// the method still returns true.
			while ( rset.next() ) {
				dbVersion = rset.getString(1);
			}

			return true;
		} catch (SQLException e1) {
			if ( sqlStateCodeCheck(e1.getSQLState()) ) {
				throw new DBException(e1.getMessage(), e1);
			} else {
				throw new SysException(e1);
			}
		} finally {
			try { rset.close(); } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}
	}


	/**
	 * priority에 맞는 레코드를 DB에서 조회
	 * @param priority
	 * @param itaId
	 * @return List<ItaTranVO> 전송처리할 메세지 정보
	 * @throws IBException
	 */
	@Override
	public List<ItaTranVO> selectItaTran(String priority, String itaId) throws IBException {
		CallableStatement cstmt = null;
		ResultSet rset = null;
		
		if ( isConnected() == false) {
			throw new DBException("DB connection is not available.");
		}
		
		// The list is created before the try, so a run that reads no rows returns an empty list,
		// not null.
		List<ItaTranVO> itaTranVOList = new ArrayList<ItaTranVO>();
		
		try {
			// Only a non-empty itaId runs inside a transaction, committed after all rows are read
			// (rolled back if shutdown cut the read short).
			// With an empty id, auto-commit is left as it is and there is no commit or rollback. A
			// null id fails here and surfaces as IBException.
			if ( itaId.equals("") == false ) {
				conn.setAutoCommit(false);
			}
			
			String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkTranSelect).append("(?, ?, ?, ?, ?); \n ")
				.append(" end; \n ")
					.toString();

			/* =============================
			 * 1. procedure 호출 결과값 받아서
			 * 2. list 저장
			 * ============================= */
			if (logger.isDebugEnabled()) {
				logger.debug("priority: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("ita_id: {}", itaId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}
			// Parameters in order: cursor out, priority, cfTTL, itaId and cfDbBanCheck.
			cstmt = conn.prepareCall(strQuery);
			// -10: Oracle cursor type
			cstmt.registerOutParameter(1, -10);
			cstmt.setString(2, priority);
			cstmt.setInt(3, cfTTL);
			cstmt.setString(4, itaId);
			cstmt.setString(5, cfDbBanCheck);
			if ( cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);

			// 조회 결과 성공
	        while ( rset.next() && ! ITA.isShutdown ) {

				// Reading stops early when ITA.isShutdown is set. Rows already read are still
				// returned, and with a non-empty id the transaction is rolled back, not committed.
				ItaTranVO itaTranVO = new ItaTranVO();
				itaTranVO.setMtPr(rset.getString("mt_pr"));

				// Priority and subject use nvlNoTrim and most text columns use nvl. msg_type,
				// ban_type, send_yn, sender_key, response_method, ad_flag, image and button fields
				// are stored as read and may be null.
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
				// The charset column is mapped through the inherited pickEncoding before it is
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
	        
	        if ( itaId.equals("") == false ) {
				if ( ITA.isShutdown ) {
					conn.rollback();
				} else {
					conn.commit();
				}
	        }
		} catch (SQLException e1) {
			// The null guard is needed here because the failure may be the itaId.equals call at
			// the start of the try.
			if ( itaId != null && itaId.equals("") == false ) {
				try { conn.rollback(); } catch (Exception e) {}
			}
			if ( sqlStateCodeCheck(e1.getSQLState()) ) {
				throw new DBException(e1.getMessage(), e1);
			} else {
				throw new SysException(e1);
			}
		} catch (Exception e2) {
			if ( itaId != null && itaId.equals("") == false ) {
				try { conn.rollback(); } catch (Exception e) {}
			}
			throw new IBException(e2);
		} finally {
			try { rset.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}
		
		return itaTranVOList;
	}

	
	/**
	 * Oracle 스토어드 프로시저 호출을 위한 Callable Statement 반환
	 * @return CallableStatement
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementItaUpdate() throws SQLException {
		// Seven placeholders, filled by updateItaBatch; the caller owns and must close the
		// statement.
		String sqlUpdate = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkUpdate).append("(?, ?, ?, ?, ?, ?, ? ); \n ")
			.append(" end; \n ")
				.toString();
		
		return conn.prepareCall(sqlUpdate);
	}

	
	/**
	 * Oracle 스토어드 프로시저 호출을 위한 Callable Statement 반환
	 * @return CallableStatement
	 * @throws SQLException
	 */
	@Override
	public CallableStatement getStatementItaRsltUpdate() throws SQLException {
		// Five placeholders; binding, execution and closing all belong to the caller.
		String sqlUpdate = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpTalkTranRsltUpdate).append("(?, ?, ?, ?, ?); \n ")
			.append(" end; \n ")
				.toString();
		
		return conn.prepareCall(sqlUpdate);
	}

	
	/**
	 * ITA 업데이트를 batch에 추가
	 * @param cstmt
	 * @param tableDivi 테이블 구분자
	 * @param mtPr MT_PR값
	 * @param mtSeq
	 * @param msgStatus
	 * @param reportCode
	 * @return boolean
	 * @throws SQLException
	 */
	@Override
	public boolean updateItaBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
		// The binding order must match the procedure: table divider, a fixed "N", MT_PR, sequence,
		// status, report code and an empty last argument.
		cstmt.setString(1, tableDivi );
		cstmt.setString(2, "N" );
		cstmt.setString(3, mtPr );
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		
		// The timeout is set again for every row added; the last value before execution is the one
		// that applies.
		if ( cfDbQueryTimeoutCheck.equals("Y") ) {
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		}
		// The call is only queued. Nothing reaches the database until the caller runs executeBatch
		// and commits.
		cstmt.addBatch();	
		
		// Always true; binding errors surface as SQLException.
		return true;
	}
}
