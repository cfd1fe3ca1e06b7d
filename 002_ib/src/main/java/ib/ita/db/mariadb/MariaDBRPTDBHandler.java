/*
 * Runs MariaDB stored procedures for the report side of ITA processing: creating the report table
 * and a monthly log table, writing the delivery result for one report request, moving or deleting
 * stored results for the configured ITA id, and a "select 1" probe. Each write call builds a JDBC
 * escape string from the inherited prefix cfDbSpPrefix and a configured procedure name, runs it on
 * the inherited connection with auto-commit off, and commits. On failure it rolls back. An
 * SQLException becomes a DBException when sqlStateCodeCheck accepts its SQL state and a
 * SysException otherwise, and other exceptions are wrapped. updateResult also forwards type 1003
 * reports to the ITA callback once the row is committed.
 */
package ib.ita.db.mariadb;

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
 * Both constructors and init only delegate to RPTDBHandler, so the connection, logger, callback
 * objects and every cf* setting used below come from the parent.
 */
public class MariaDBRPTDBHandler extends RPTDBHandler {
    public MariaDBRPTDBHandler() {
        super();
    }

    public MariaDBRPTDBHandler(int index) {
        super(index);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }

    public boolean createItaTable() throws IBException {
        CallableStatement cstmt = null;
        // Builds " {call <prefix><name>()} ", the JDBC escape form for a procedure with no
        // arguments.
        String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpItaCreate).append("()} ").toString();

        // The connection check sits outside the try, so this DBException reaches the caller
        // without any rollback attempt.
        if(!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is switched off here and never restored, so the connection stays in
            // manual-commit mode for later calls on this handler.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}

            // sqlStateCodeCheck decides the exception type: an accepted SQL state gives a
            // DBException carrying the driver message, and any other state gives a SysException.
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
            // If prepareCall failed, cstmt is still null; the exception from close is swallowed so
            // that the exception already in flight is the one that propagates.
            try { cstmt.close(); } 
            catch(Exception ex) {}
        }

        return true;
    }

    /*
    * 히스토리 데이터 저장용 table 생성
    */
    public boolean createItaLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;

        if(!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        // The single placeholder takes yearMonth exactly as given; nothing here checks its format.
        String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpItaLogCreate).append("( ? )} ").toString();

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);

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

    /**
     * Writes one report result through the talk result procedure and commits it. It returns the
     * row count reported by executeUpdate and, for report type 1003, notifies the callback
     * afterwards; a report with no result procedure is skipped and 0 returned.
     */
    public int updateResult(IBPduItaReportReq pItaReportReq) throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        String logHead = null;
        int updatedCount = 0;

        int reportType = 1001;
        char chBroadcastYn = 'N';
        String clientMsgKey = null;
        String recipientNum = null;
        int recipientOrder = 0;

        String userKey = null;
        String appUserId = null;

        long startTime = 0;
        long endTime = 0;

        try {
            // Unlike the create methods, this check is inside the try, so the DBException goes to
            // the DBException handler below, which attempts a rollback and rethrows it unchanged.
            if(conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            conn.setAutoCommit(false);

            reportType = pItaReportReq.getReportType();
            clientMsgKey = StringUtil.nvl(pItaReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(pItaReportReq.getRecipientNum().getString(true));
            recipientOrder = pItaReportReq.getRecipientOrder();

            // Recipient order 0 gives 'N'. Any other value, such as 3, gives 'Y', which leaves
            // strQuery null and the report skipped.
            chBroadcastYn = (recipientOrder == 0) ? 'N' : 'Y';

            // The tag is parsed in its own try, so a bad or missing tag only affects the log.
            // userKey and appUserId stay null, and the result is still written.
            try {
                ItaTag itaTag = ItaTag.getItaTagFromJson(pItaReportReq.getItaTag().getString(true));

                // A key absent from ita_extra gives a null element, and the matching field then
                // stays null.
                JsonElement userKeyJsonEl = itaTag.getIta_extra().get("user_key");
                if(userKeyJsonEl!= null) {
                    userKey = StringUtil.nvl(userKeyJsonEl.getAsString());
                }

                JsonElement appUserIdJsonEl = itaTag.getIta_extra().get("app_user_id");
                if(appUserIdJsonEl != null) {
                    appUserId = StringUtil.nvl(appUserIdJsonEl.getAsString());
                }
            } catch (Exception e) {
                logger.error("Exception occurred. ", e);
                logger.error("ItaTag is null. Key={}", clientMsgKey);
            }

            // Only report types 1003 and 1004 combined with recipient order 0 choose the talk
            // result procedure; any other report has none and is skipped.
            if (reportType == 1003 || reportType == 1004) {
                logHead = "TALK";

                if (chBroadcastYn == 'N') {
                    // The five placeholders are bound below in this order: IB report code, rsId,
                    // client message key, an empty string, and the result timestamp.
                    strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpItaTalkRsltUpdate).append("(?, ?, ?, ?, ?)} ").toString();
                }
            }
            if (strQuery == null) {
                logger.info("RPT skipped, no result procedure: {}/reportType={}/recipientOrder={}", clientMsgKey, reportType, recipientOrder);
                return 0;
            }

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, pItaReportReq.getItaReportCodeIB());
            cstmt.setString(2, pItaReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setString(4, "");
            // getDateRslt is passed to the Timestamp(long) constructor, which reads it as epoch
            // milliseconds.
            cstmt.setTimestamp(5, new Timestamp(pItaReportReq.getDateRslt()));

            // API 결과 report
            startTime = System.currentTimeMillis();
            // The measured time covers both execution and commit and is logged as the trailing ms
            // value.
            updatedCount = cstmt.executeUpdate();
            conn.commit();
            endTime = System.currentTimeMillis();

            // The masked recipient number is logged unless hidePersonalInfo_r returns the marker
            // "<empty>", in which case an empty string is logged in its place.
            logger.info("{} RPT: {}/{}/userKey={}/appUserId={}/updatedCnt={}/{}ms",
                    logHead,
                    clientMsgKey,
                    hidePersonalInfo_r(recipientNum).equals("<empty>") ? "":hidePersonalInfo_r(recipientNum),
                    userKey,
                    appUserId,
                    updatedCount,
                    endTime - startTime);

            // The result row is already committed here. A callback failure is only logged: it
            // never rolls the row back or changes the returned count.
            try {
                // itaCallback 사용 시 호출
                if (reportType == 1003 && callbackManager.getUseItaCallback()) {
                    // The receiver "10000" and the result date are passed to the callback exactly
                    // as written here.
                    itaCallback.doAfterDeque(
                            dbIndex,
                            clientMsgKey,
                            recipientOrder,
                            recipientNum,
                            pItaReportReq.getItaReportCodeIB(),
                            "10000",
                            pItaReportReq.getDateRslt()
                    );
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing ITA REPORT callback doAfterDeque()" , e);
            }

        } catch (DBException dbe) {
            try {
                conn.rollback();
            } catch (Exception ex) {}
            throw dbe;
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}

            // Besides the states that sqlStateCodeCheck accepts, a driver error code of -1 also
            // maps to DBException here.
            if (sqlStateCodeCheck(e.getSQLState()) || e.getErrorCode() == -1) {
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

        // This is the count executeUpdate reported for the procedure call. It stays 0 when the
        // report was skipped.
        return updatedCount;
    }

    /*
     * 연편아이디에 해당하는 api result 이력을 Log 테이블로 이동한다. 
     */
    public int moveItaToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;

        int updatedCount = 0;

        try {
            if(conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            // When cfDbUseFastMove is true, no procedure runs and 0 is returned; the connection is
            // only checked for being open.
            if(cfDbUseFastMove == false) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpItaTalkLogMove).append("(?)} ").toString();
                cstmt = conn.prepareCall(strQuery);
                // The inherited cfItaId is the only argument and selects which stored results the
                // move procedure handles.
                cstmt.setString(1, cfItaId);
                updatedCount += cstmt.executeUpdate();

                // The statement is closed before commit. The finally block closes it again, which
                // JDBC treats as a no-op on a closed statement.
                cstmt.close();

                conn.commit();
            }
        } catch(SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}

            if (sqlStateCodeCheck(e.getSQLState()) || e.getErrorCode() == -1) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (DBException dbe) {
            try {
                conn.rollback();
            } catch (Exception ex) {}
            throw dbe;
        } catch(Exception e) {
            try { conn.rollback(); } catch (Exception ex) {}
            // Other failures become SysException rather than IBException, in line with this
            // method's throws clause.
            throw new SysException(e);
        } finally {
            try { cstmt.close(); } 
            catch(Exception ex) {}
        }

        return updatedCount;
    }

    /*
     * 연편아이디에 해당하는 api result 이력을 삭제
     */
    public int deleteIta() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;

        int updatedCount = 0;

        try {
            if(conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // Unlike moveItaToLog, this always runs regardless of cfDbUseFastMove; note the "{
            // call" spacing in this escape string.
            strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpItaTalkRsltDelete).append("(?) } ").toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfItaId);

            updatedCount = cstmt.executeUpdate();
            cstmt.close();

            conn.commit();
        } catch(SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {}

            // Only sqlStateCodeCheck decides DBException here; unlike updateResult and
            // moveItaToLog, the -1 error code gets no special case.
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (DBException dbe) {
            try {
                conn.rollback();
            } catch (Exception ex) {}
            throw dbe;
        } catch(Exception e) {
            try { conn.rollback(); } catch (Exception ex) {}
            throw new SysException(e);
        } finally {
            try { cstmt.close(); } 
            catch(Exception ex) {}
        }

        return updatedCount;
    }

    @Override
    public int validationQuery() throws DBException, SysException {
        PreparedStatement pstmt = null;
        // The probe leaves auto-commit and the transaction untouched and never reads the result
        // set. It returns 0 whenever the query runs, and an SQLException is mapped the same way as
        // in the write methods.
        String validation = "select 1";

        try {
            pstmt = conn.prepareStatement(validation);

            pstmt.executeQuery();

            logger.debug("SELECT query is completed..");

        } catch(SQLException e) {
            logger.info(e.getMessage());
            if (sqlStateCodeCheck(e.getSQLState()) ) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } finally {
            try { pstmt.close(); } 
            catch(Exception ex) {}
        }

        return 0;
    }
}
