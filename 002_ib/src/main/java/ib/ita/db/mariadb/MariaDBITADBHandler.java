/*
 * Runs the MariaDB stored procedures that set up and feed ITA message processing. Each procedure
 * name is built as cfDbSpPrefix plus a configured name, wrapped in JDBC call escape syntax, and
 * run on the inherited conn after an isConnected check. The privilege check and the two
 * table-creation calls each run inside their own commit or rollback. selectBanList loads ban rows
 * into the shared IBBlockDB instance, and selectItaTran turns pending rows into ItaTranVO objects.
 * The update methods hand the caller prepared statements and queue batch entries for the caller to
 * execute. An SQLException becomes a DBException when sqlStateCodeCheck accepts its SQL state, and
 * a SysException otherwise.
 */
package ib.ita.db.mariadb;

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

/**
 * <pre>
 * ITA 작업시 사용되는 DB Handler DB에는 Stored Procedure를 사용한다.
 * </pre>
 */
public class MariaDBITADBHandler extends ITADBHandler {

    private String serviceType;
    
    /**
     * Constructor
     */
    public MariaDBITADBHandler() {
        super();
    }
    
    /**
     * Constructor
     */
    public MariaDBITADBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }
    
    @Override
    public boolean testDBPrivileges() throws IBException {
        
        CallableStatement cstmt = null;
        // The resulting text is " {call <prefix><name>()} ", a call with no arguments; the same
        // pattern, with ? placeholders where needed, is used by every procedure call here.
        String strQuery = new StringBuilder(" {call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpCommonCheckPriv)
                            .append("()} ")
                            .toString();
        
        // Checked before any statement is built, so a missing connection fails fast with a
        // DBException instead of failing inside the try block.
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");            
        }
        
        try {
            // Auto-commit is switched off so the commit and rollback below cover the procedure's
            // work; this method does not switch it back on.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            // A failure during rollback is ignored, so the exception the caller receives is always
            // the original SQL error.
            try {conn.rollback();} catch (Exception e1) {}
            // sqlStateCodeCheck chooses the wrapper: DBException when it returns true for the SQL
            // state, SysException otherwise.
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);      
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            // If prepareCall threw, cstmt is still null; the exception from closing it is
            // swallowed here.
            try {cstmt.close();         } catch (Exception e) {}
        }
        // true is the only value returned; every failure is reported by an exception instead.
        return true;
    }        

    @Override
    public boolean createCommonTable() throws IBException {
        
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" {call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpCommonCreate)
                            .append("()} ")
                            .toString();
        
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");            
        }
        
        try {
            conn.setAutoCommit(false);
            // Same single-transaction pattern as testDBPrivileges, here running the common-table
            // creation procedure.
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {conn.rollback();} catch (Exception e1) {}
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try {cstmt.close();     } catch (Exception e) {}
        }
        return true;
    }

    @Override
    public boolean createItaTable() throws IBException {

        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" {call ")
                                     .append(cfDbSpPrefix)
                                     .append(cfSpTalkCreate)
                                     .append("()} ")
                                     .toString();

        if ( isConnected() != true ) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            // Same transaction and error mapping as createCommonTable, here running the procedure
            // named by cfSpTalkCreate.
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            try {conn.rollback();} catch (Exception e1) {}
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try {cstmt.close();     } catch (Exception e) {}
        }
        return true;
    }

    @Override
    public int selectBanList() throws IBException {
        
        CallableStatement cstmt      = null;
        ResultSet rs                = null;
        // Counts every row read, including rows whose ban_type adds nothing to the block store.
        int count                   = 0;
        
        String banType              = null;
        String content              = null;
        String send_yn              = null;
        
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");            
        }
        
        String strQuery = new StringBuilder(" {call ")
                                .append(cfDbSpPrefix)
                                .append(cfSpCommonBanlist)
                                .append("( ? )} ")
                                .toString();

        try {
            cstmt = conn.prepareCall(strQuery);
            // The procedure takes one string argument, always passed here as the fixed value "3".
            cstmt.setString(1, "3");
            // execute() followed by getResultSet() is used because a procedure call may return an
            // update count first; in that case rs is null and no rows are loaded.
            cstmt.execute();
            rs = cstmt.getResultSet();
           
            // Ban entries go into this shared IBBlockDB instance rather than into a returned list,
            // so the return value is only the row count.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();
            
            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");
                    
                    // Rows of type "C" go to the callback block list, rows of type "T" to the
                    // message block list, and both take the send_yn value; rows of type "R" and
                    // unknown types add nothing but are still counted.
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

            // No commit mode is set here; the call runs under whatever auto-commit state the
            // connection already has.
            cstmt.clearParameters();
        } catch (SQLException e) {
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);
        } finally {
            // rs may already have been closed in the loop above or may be null; any error from
            // closing it again is ignored.
            try { rs.close();       } catch (Exception e) {}
            try { cstmt.close();    } catch (Exception e) {}
        }

        return count;
    }

    @Override
    public boolean selectDbInfo() throws IBException {

        PreparedStatement pstmt  = null;
       ResultSet rset         = null;
       // Only the first column (the server version) is used; current_date is selected but not
       // read.
       String sql       = " SELECT version(), current_date ";
       
       if (!this.isConnected()) {
           throw new DBException("DB Connection is not available.");            
       }
       
       try {
           pstmt = conn.prepareStatement(sql);
           rset = pstmt.executeQuery();
           
           // If several rows came back, the last one would set dbVersion; the stored value is the
           // version text prefixed with "MariaDB ".
           while (rset.next()) {
               dbVersion = new StringBuilder("MariaDB ")
                                    .append(rset.getString(1))
                                    .toString(); 
           }
           
           // Returns true even when no row came back, in which case dbVersion keeps its previous
           // value.
           return true;
        } catch (SQLException e) {
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);
        } finally {
            try { rset.close();     } catch (Exception e) {}
            try { pstmt.close();    } catch (Exception e) {}
        }
    }

    /**
     * Fetches pending rows for one priority. A non-empty itaId makes the fetch transactional,
     * committing after all rows are read, or rolling back when shutdown cut the read short; an
     * empty itaId leaves the connection's commit mode unchanged and never commits or rolls back
     * here.
     */
    @Override
    public List<ItaTranVO> selectItaTran(String priority, String itaId) throws IBException {

        CallableStatement cstmt          = null;
        ResultSet resultSet = null;

        if (!this.isConnected()) {
            throw new DBException("DB connection is not available.");
        }
        
        // The list is returned empty when the procedure yields no rows or when shutdown is already
        // flagged before the first row.
        List<ItaTranVO> itaTranVOList = new ArrayList<ItaTranVO>();

        try {
            // A null itaId throws a NullPointerException here, which the generic catch below wraps
            // in an IBException without attempting a rollback.
            if (!itaId.equals("")) {
                conn.setAutoCommit(false);
            }

            String strQuery =
                    new StringBuilder(" {call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpTalkTranSelect)
                            .append("(?, ?, ?, ?)} ")
                            .toString();
            
            if (logger.isDebugEnabled()) {
                logger.debug("priority: {}", priority);
                logger.debug("cfTTL: {}", cfTTL);
                logger.debug("ita_id: {}", itaId);
                logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
            }
            
            // Arguments in procedure order: priority, cfTTL, itaId, cfDbBanCheck.
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString (1, priority);   
            cstmt.setInt(2, cfTTL);
            cstmt.setString (3, itaId);
            cstmt.setString (4, cfDbBanCheck);
            
            // The timeout applies only when the flag is exactly "Y"; JDBC takes cfDbQueryTimeout
            // in seconds.
            if (cfDbQueryTimeoutCheck.equals("Y"))  cstmt.setQueryTimeout(cfDbQueryTimeout);
            
            resultSet = cstmt.executeQuery();
            
            // Stops reading as soon as shutdown is flagged, so the list may hold only part of the
            // rows; the procedure's work is then rolled back below instead of committed.
            while (resultSet.next() && !ITA.isShutdown) {
                ItaTranVO itaTranVO = new ItaTranVO();

                // mt_pr, msg_type, ban_type, send_yn, sender_key and the image and button columns
                // are copied as returned and may be null; the other text columns pass through
                // StringUtil first, with priority and subject using nvlNoTrim.
                itaTranVO.setMtPr(resultSet.getString("mt_pr"));   
                itaTranVO.setPriority(StringUtil.nvlNoTrim(resultSet.getString("priority")));
                itaTranVO.setSubject(StringUtil.nvlNoTrim(resultSet.getString("subject")));
                itaTranVO.setContent(StringUtil.nvl(resultSet.getString("content")));
                itaTranVO.setCallback(StringUtil.nvl(resultSet.getString("callback")));
                itaTranVO.setRecipientNum(StringUtil.nvl(resultSet.getString("recipient_num")));
                itaTranVO.setCountryCode(StringUtil.nvl(resultSet.getString("country_code")));
                itaTranVO.setDateClientReq(resultSet.getTimestamp("date_client_req"));
                itaTranVO.setRegDate(resultSet.getTimestamp("reg_date"));
                
                itaTranVO.setMsgType(resultSet.getString("msg_type"));
                itaTranVO.setCryptoYn(StringUtil.nvl(resultSet.getString("crypto_yn")));
                itaTranVO.setServiceType(StringUtil.nvl(resultSet.getString("service_type")));
                itaTranVO.setTtl(resultSet.getInt("ttl"));
                // The charset column is passed through pickEncoding rather than stored as
                // returned.
                itaTranVO.setCharset(pickEncoding(resultSet.getString("charset")));
                itaTranVO.setBanType(resultSet.getString("ban_type"));
                itaTranVO.setSendYn(resultSet.getString("send_yn"));
                itaTranVO.setSenderKey(resultSet.getString("sender_key"));
                itaTranVO.setTemplateCode(StringUtil.nvl(resultSet.getString("template_code")));
                itaTranVO.setResponseMethod(resultSet.getString("response_method"));
                itaTranVO.setAdFlag(resultSet.getString("ad_flag"));
                
                itaTranVO.setImgUrl(resultSet.getString("img_url"));                    
                itaTranVO.setImgLink(resultSet.getString("img_link"));
                itaTranVO.setKkoBtnInfo(resultSet.getString("kko_btn_info"));
                itaTranVO.setUserKey(StringUtil.nvl(resultSet.getString("user_key")));
                itaTranVO.setAppUserId(StringUtil.nvl(resultSet.getString("app_user_id")));
                itaTranVO.setOptionalData(StringUtil.nvl(resultSet.getString("optional_data")));                
                
                itaTranVOList.add(itaTranVO);
            }

            // The procedure's work is committed only when every row was read; on shutdown it is
            // rolled back, so no row is left changed without being delivered.
            if (!itaId.equals("")) {
                if (ITA.isShutdown)
                    conn.rollback();
                else
                    conn.commit();
            }

        } catch (SQLException e) {
            // The null check lets a null itaId reach the exception mapping without a rollback
            // attempt.
            if (itaId != null && !itaId.equals("")) {
                try {conn.rollback();} catch (Exception e1) {}
            }
            
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);
        } catch (Exception e) {
            if (itaId != null && !itaId.equals("")) {
                try {conn.rollback(); } catch (Exception e1) {}
            }      
            throw new IBException(e);
        } finally {
            // Both closes run on every path; a null resultSet or cstmt from an early failure is
            // ignored.
            try {resultSet.close();     } catch (Exception e) {}
            try {cstmt.close();         } catch (Exception e) {}
        }

        return itaTranVOList;
    }
    
    @Override
    public CallableStatement getStatementItaUpdate() throws SQLException {
        // The returned statement is not closed by this class; the caller fills it through
        // updateItaBatch and owns it from then on.
        String sqlUpdate = new StringBuilder(" {call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpTalkUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?)} ")
                            .toString();

        return conn.prepareCall(sqlUpdate);
    }

    @Override
    public CallableStatement getStatementItaRsltUpdate() throws SQLException {
        // Builds a five-argument procedure call; no method in this class sets its parameters.
        String sqlUpdate = new StringBuilder(" {call ")
                .append(cfDbSpPrefix)
                .append(cfSpTalkTranRsltUpdate)
                .append("(?, ?, ?, ?, ?)}")
                .toString();
        
        return conn.prepareCall(sqlUpdate);
    }

    @Override
    public boolean updateItaBatch(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode)
            throws SQLException {
        // Parameter order for the update procedure: 1 tableDivi, 2 the fixed value "N", 3 mtPr, 4
        // mtSeq, 5 msgStatus, 6 reportCode, 7 an empty string.
        cstmt.setString (1, tableDivi);
        cstmt.setString (2, "N");
        cstmt.setString (3, mtPr);
        cstmt.setInt    (4, mtSeq);
        cstmt.setString (5, msgStatus);
        cstmt.setString (6, reportCode); 
        cstmt.setString (7, "");

        // The timeout is set again on the shared statement for each queued row, so the last
        // setting is the one in force when the batch runs.
        if (cfDbQueryTimeoutCheck.equals("Y"))
            cstmt.setQueryTimeout(cfDbQueryTimeout);

        // addBatch only queues the row; nothing reaches the database until the caller runs the
        // batch, and commits if auto-commit is off.
        cstmt.addBatch();
        
        return true; 
    }
}
