/*
 * Runs the MSSQL side of ITA message handling: a privilege-check call, table creation, loading ban
 * rules into the block store, reading the server version, fetching pending messages for a
 * priority, and preparing batched status updates. Every procedure call uses the JDBC escape form
 * built from the inherited cfDbSpPrefix and a configured name, on the connection held by
 * ITADBHandler. Updates are split across calls: getStatementItaUpdate creates a statement, and
 * updateItaBatch binds one message and queues it on that statement. This class never calls
 * executeBatch, so the caller must execute the batch and close the statement. SQL failures map to
 * DBException when sqlStateCodeCheck accepts the SQL state and to SysException otherwise.
 */
package ib.ita.db.mssql;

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

public class MSSQLITADBHandler extends ITADBHandler {
    private String serviceType;

    public MSSQLITADBHandler() {
        super();
    }

    public MSSQLITADBHandler(int index) {
        super(index);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }

    // 권한 확인용 sp 호출
    @Override
    public boolean testDBPrivileges() throws IBException {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() }").toString();

        // The check runs before the try, so this exception skips the rollback path.
        if(!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is left off afterwards; later calls on this connection stay in
            // manual-commit mode until they change it.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();

        } catch(SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}

            throw new IBException(e);
        } finally {
            try { cstmt.close(); } 
            catch(Exception ex) {}
        }

        return true;
    }


    @Override
    public boolean createCommonTable() throws IBException {
        CallableStatement cstmt = null;
        // Same execute, commit and rollback flow as the privilege check, with the common-table
        // creation procedure.
        String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ").toString();

        if(!isConnected()) {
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
            } catch (Exception ex) {}

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}

            throw new IBException(e);
        } finally {
            try { cstmt.close(); } 
            catch(Exception ex) {}
        }

        return true;
    }

    public boolean createItaTable() throws IBException {
        CallableStatement cstmt = null;
        // Uses cfSpTalkCreate; the empty argument list is written as "( )".
        String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpTalkCreate).append("( ) } ").toString();

        if(!isConnected()) {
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
            } catch (Exception ex) {}

            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } 
            catch(Exception ex) {}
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
     
        if(!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ").toString();

        try {
            cstmt = conn.prepareCall(strQuery);
            // The literal "3" is the only argument passed to the ban-list procedure, unchanged.
            cstmt.setString(1, "3");

            // execute is followed by getResultSet. If the procedure's first result is an update
            // count rather than rows, rs is null, nothing is loaded, and 0 is returned.
            cstmt.execute();

            rs = cstmt.getResultSet();

            // The rules are added to the shared store returned by IBBlockDBFactory.getInstance.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();

            if (rs != null) {
                while(rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");
                    
                    // 'R' rows are skipped, 'C' rows go to addItaCbBlock, 'T' rows go to
                    // addItaMsgBlock, and other types are ignored. Every row still increments
                    // count: rows C, R, T give two additions and a count of 3.
                    if(!banType.equals("R")) {
                        
                        if(banType.equals("C")){
                            blockDB.addItaCbBlock(content, send_yn);
                        } else if(banType.equals("T")) {
                            blockDB.addItaMsgBlock(content, send_yn);
                        }
                    }
                    count++;
                }
                // rs is closed here and again in finally; closing a closed ResultSet is a no-op.
                rs.close();
            }

            cstmt.clearParameters();

        } catch (SQLException e) {
            // This method never writes or commits, so no rollback is attempted.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } finally {
            try { rs.close(); } 
            catch(Exception ex) {}

            try { cstmt.close(); } 
            catch(Exception ex) {}
        }

        return count;
    }

    @Override
    public boolean selectDbInfo() throws IBException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        // The loop keeps only the last row. A version text V is stored in the inherited dbVersion
        // as "MSSQL V", and dbVersion is left unchanged if no row comes back.
        String sql = " select @@version ";

        if(!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();

            while(rset.next()) {
                dbVersion = new StringBuilder("MSSQL ").append(rset.getString(1)).toString();
            }

            // Returning from inside the try still runs the finally block, so the result set and
            // statement are closed before true is returned.
            return true;

        } catch (SQLException e) {
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } finally {
            try { rset.close(); } 
            catch (Exception ex) {}

            try { pstmt.close(); } 
            catch (Exception ex) {}
        }
    }

    @Override
    public List<ItaTranVO> selectItaTran(String priority, String itaId) throws IBException {
        CallableStatement cstmt = null;
        ResultSet rset = null;

        if(!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        List<ItaTranVO> itaTranVOList = new ArrayList<ItaTranVO>();

        try {
            // itaId가 있을 때만 트랜잭션 처리
            if(!itaId.equals("")) {
                conn.setAutoCommit(false);
            }

            // Four placeholders are bound below: priority, the inherited cfTTL, the ITA id, and
            // the cfDbBanCheck flag.
            String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpTalkTranSelect).append("(?, ?, ?, ?) } ").toString();

            if(logger.isDebugEnabled()) {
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

            // A query timeout is set only when cfDbQueryTimeoutCheck is exactly "Y";
            // updateItaBatch uses the same rule.
            if(cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            // rset.next() is evaluated before the shutdown flag. When shutdown is seen, the row
            // just advanced to is consumed but not added to the list.
            rset = cstmt.executeQuery();

            // If shutdown is flagged, reading stops early. The rows collected so far are returned,
            // and the procedure's work is rolled back instead of committed.
            while (rset.next() && !ITA.isShutdown) {
                ItaTranVO itaTranVO = new ItaTranVO();

                // Text fields passed through nvl or nvlNoTrim get the helper's handling. mt_pr,
                // msg_type, ban_type, send_yn, sender_key, response_method, ad_flag, img_url,
                // img_link and kko_btn_info are stored exactly as returned, nulls included.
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
                // The inherited pickEncoding converts the stored charset column before it is set
                // on the VO.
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

            // With an empty itaId no transaction was opened, so neither commit nor rollback is
            // issued.
            if(!itaId.equals("")) {
                if(ITA.isShutdown) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
            }

        } catch (SQLException e) {
            // A rollback is attempted only when a transaction was opened, that is when itaId is
            // non-empty.
            if (itaId != null && !itaId.equals("")) {
                try {
                    conn.rollback();
                } catch (Exception ex) {}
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
                } catch (Exception ex) {}
            }
            throw new IBException(e);
        } finally {
            try { rset.close(); } 
            catch (Exception ex) {}

            try { cstmt.close(); } 
            catch (Exception ex) {}
        }

        // The list is empty when the procedure returns no rows.
        return itaTranVOList;
    }

    @Override
    public CallableStatement getStatementItaUpdate() throws SQLException {
        // Each call prepares a new statement with seven placeholders, matching the bindings in
        // updateItaBatch; the caller owns it and closes it.
        String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpTalkUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
        return conn.prepareCall(sqlUpdate);
    }

    @Override
    public CallableStatement getStatementItaRsltUpdate() throws SQLException{
        // This class never binds this five-placeholder result-update statement, so the caller sets
        // every parameter.
        String sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpTalkTranRsltUpdate).append("(?, ?, ?, ?, ?) }").toString();
        return conn.prepareCall(sqlUpdate);
    }

    @Override
    public boolean updateItaBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
        // Binds one message and queues it with addBatch without executing. Position 2 is always
        // "N" and position 7 always an empty string, and the method always returns true, so
        // failures surface only as SQLException.
        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");
        // The timeout is applied again for each queued row; the same statement gets the same value
        // each time.
        if(cfDbQueryTimeoutCheck.equals("Y")) {
            cstmt.setQueryTimeout(cfDbQueryTimeout);
        }
        cstmt.addBatch();

        return true;
    }
}
