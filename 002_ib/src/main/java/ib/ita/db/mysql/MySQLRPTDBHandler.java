/*
 * Runs MySQL stored procedures as " call <prefix><name>(...); " statements, with the prefix and
 * procedure names taken from fields inherited from RPTDBHandler, to create the result tables,
 * apply delivery reports, move rows to the log, delete processed rows and probe the connection.
 * The create, update, move and delete methods turn off auto-commit, run one call, commit, and on
 * failure roll back before rethrowing. SQLExceptions whose SQL state passes sqlStateCodeCheck
 * become DBException and the rest become SysException. updateResult reads the report PDU, picks a
 * procedure from the report type and broadcast flag, then may hand the result to the ITA callback.
 */
package ib.ita.db.mysql;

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
 * MySQL for General SQL
 */
public class MySQLRPTDBHandler extends RPTDBHandler {
    public MySQLRPTDBHandler() {
    }

    /**
     * The index is given to the superclass; updateResult later passes the same dbIndex to the
     * callback.
     */
    public MySQLRPTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }

    @Override
    public boolean createItaTable() throws IBException {
        CallableStatement cstmt = null;
        // Example: with prefix "P_" and name "ITA_CREATE", the text is " call P_ITA_CREATE(); ".
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpItaCreate).append("(); ").toString();

        // This check sits outside the try, so this DBException escapes directly with no rollback
        // attempt.
        if (isConnected() == false) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // DB AutoCommit Setting.
            conn.setAutoCommit(false);

            // Auto-commit is already off here, so the commit below is what makes the procedure's
            // work permanent, and the catch blocks can undo it. Auto-commit stays off on conn
            // after the method returns.
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            // SQL states that sqlStateCodeCheck accepts surface as DBException with the driver
            // message; any other state surfaces as SysException.
            if (sqlStateCodeCheck(e.getSQLState())) {

                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            // Non-SQL failures are rolled back and wrapped in IBException.
            throw new IBException(e);
        } finally {
            try {
                // If prepareCall failed, cstmt is null; the resulting exception is swallowed so
                // the original error is the one thrown.
                cstmt.close();
            } catch (Exception e) {
            }
        }

        // Failure is reported only by exception; the method never returns false.
        return true;
    }

    @Override
    public boolean createItaLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;

        if (isConnected() == false) {
            throw new DBException("DB Connection is not available.");
        }

        // The whole query is one call with a single placeholder, which receives yearMonth as
        // given.
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpItaLogCreate).append("( ? ); ").toString();

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);
            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            if (sqlStateCodeCheck(e.getSQLState())) {

                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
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

    /**
     * ITA에 결과 적용.
     */
    @Override
    public int updateResult(IBPduItaReportReq itaReportReq) throws DBException, SysException, IBException {
        // Applies one ITA report to the result table and returns the row count reported by the
        // procedure (0 for a report with no procedure, which is skipped). The update and its commit
        // finish before the callback runs, so a callback failure never undoes the update.
        CallableStatement cstmt = null;
        String strQuery = null;
        String logHead = null;
        int updatedCount = 0;

        // These defaults only matter for logging if reading the PDU fails part way.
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
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // DB AutoCommit Setting.
            conn.setAutoCommit(false);

            reportType = itaReportReq.getReportType();

            // Both keys are read as strings and passed through StringUtil.nvl before use in the
            // call and the logs.
            clientMsgKey = StringUtil.nvl(itaReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(itaReportReq.getRecipientNum().getString(true));
            recipientOrder = itaReportReq.getRecipientOrder();

            // recipientOrder 0 means a non-broadcast report ('N'); any other value means 'Y'. Only
            // 'N' reports get a procedure. Example: reportType 1003 with recipientOrder 2 gives
            // 'Y', strQuery stays null, and the method returns 0.
            chBroadcastYn = (recipientOrder == 0) ? 'N' : 'Y';

            // ITA TAG가 NULL일 경우 등을 대비
            try {
                // A missing tag, bad JSON or missing ita_extra is logged and leaves userKey and
                // appUserId null. These two values only feed the log line, so the update still
                // runs.
                ItaTag itaTag = ItaTag.getItaTagFromJson(itaReportReq.getItaTag().getString(true));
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

            // Types 1003 and 1004 share the TALK result procedure; every other type leaves
            // strQuery null.
            if (reportType == 1003 || reportType == 1004) {
                logHead = "TALK";

                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpItaTalkRsltUpdate).append("(?, ?, ?, ?, ?); ").toString();
                }
            }
            // Any other report has no result procedure and is skipped.
            if (strQuery == null) {
                logger.info("RPT skipped, no result procedure: {}/reportType={}/recipientOrder={}", clientMsgKey, reportType, recipientOrder);
                // Returning from inside the try still runs the finally block, where closing the
                // null cstmt is swallowed. Nothing was executed, so there is nothing to commit.
                return 0;
            }

            cstmt = conn.prepareCall(strQuery);
            // Binding order: report code, RS id, client key, an empty fourth argument, and the
            // result time built from getDateRslt milliseconds.
            cstmt.setString(1, itaReportReq.getItaReportCodeIB());
            cstmt.setString(2, itaReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setString(4, "");
            cstmt.setTimestamp(5, new Timestamp(itaReportReq.getDateRslt()));

            // The measured time covers both executeUpdate and the commit.
            startTime = System.currentTimeMillis();

            updatedCount = cstmt.executeUpdate();
            conn.commit();

            endTime = System.currentTimeMillis();

            // The recipient number is masked through hidePersonalInfo_r; if the mask yields
            // "<empty>", an empty string is logged instead.
            logger.info("{} RPT: {}/{}/userKey={}/appUserId={}/updatedCnt={}/{}ms"
                    , logHead
                    , clientMsgKey
                    , (hidePersonalInfo_r(recipientNum).equals("<empty>")) ? "" : hidePersonalInfo_r(recipientNum)
                    , userKey, appUserId
                    , updatedCount
                    , (endTime - startTime));

            try {
                // Only type 1003 reports trigger the callback, and only when callbacks are
                // enabled; 1004 reports are updated but not forwarded. The status argument is
                // always "10000".
                if (reportType == 1003 && callbackManager.getUseItaCallback()) {
                    itaCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, itaReportReq.getItaReportCodeIB(), "10000" ,itaReportReq.getDateRslt());
                }
            } catch (Exception e) {
                logger.error("Exception occurred when processing ITA REPORT callback doAfterDeque()", e);
            }
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            throw e;
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            if (sqlStateCodeCheck(e.getSQLState())) {

                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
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

        return updatedCount;
    }

    @Override
    public int moveItaToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // When fast move is enabled, no statement runs and the method returns 0.
            if (cfDbUseFastMove == false) {
                // DB AutoCommit Setting.
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpItaTalkLogMove).append("(?); ").toString();
                cstmt = conn.prepareCall(strQuery);
                // Only rows belonging to this instance's cfItaId are moved.
                cstmt.setString(1, cfItaId);
                updatedCount += cstmt.executeUpdate();
                // The statement is closed early here and again in finally; a second close of a
                // JDBC statement has no effect.
                cstmt.close();

                conn.commit();
            }
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            // Unlike updateResult, non-SQL failures here are wrapped as SysException rather than
            // IBException.
            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }

        return updatedCount;
    }

    /**
     * ITA의 결과들을 삭제하는 함수(Callable Statement)
     */
    @Override
    public int deleteIta() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // DB AutoCommit Setting.
            conn.setAutoCommit(false);

            strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpItaTalkRsltDelete).append("(?); ").toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, cfItaId);
            // The count returned is whatever the delete procedure reports for cfItaId.
            updatedCount = cstmt.executeUpdate();
            cstmt.close();

            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);

        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            throw new SysException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }

        return updatedCount;
    }

    /**
     * DB connection 연결 상태 체크
     */
    @Override
    public int validationQuery() throws DBException, SysException {
        PreparedStatement pstmt = null;

        // "select 1" only proves the connection answers; its result is never read.
        String validation = "select 1";

        try {
            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();
            logger.debug("SELECT query is completed..");
        } catch (SQLException e) {
            // The driver message is logged at info level before the error is mapped.
            logger.info(e.getMessage());
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
        } finally {
            try {
                pstmt.close();
            } catch (Exception e) {
            }
        }
        // Always 0 on success; a failed probe is reported only by exception. Auto-commit is
        // untouched and nothing is rolled back.
        return 0;
    }
}
