/*
 * Runs the DB2 report-side procedures on the connection inherited from RPTDBHandler: table
 * creation, applying delivery reports, moving finished rows to the log, and a connection
 * validation query. Each write runs in its own transaction, committed on success and rolled back
 * on any failure. SQL errors become DBException when sqlStateCodeCheck accepts the SQL state, and
 * SysException otherwise. updateResult applies a report only for certain report types with
 * recipient order 0, and then may hand the result to the configured callback.
 */
package ib.ita.db.db2;

import com.google.gson.JsonElement;

import ib.frame.constant.IBConst;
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

public class DB2RPTDBHandler extends RPTDBHandler {
    public DB2RPTDBHandler() {
        super();
    }

    public DB2RPTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }


    @Override
    public boolean createItaTable() throws IBException {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpItaCreate).append("()").toString();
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
    public boolean createItaLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        String strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpItaLogCreate).append("(?)").toString();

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
    public int updateResult(IBPduItaReportReq pItaReportReq) throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;
        int reportType = 1001;
        char chBroadcastYn = 'N';
        String clientMsgKey = null;
        String recipientNum = null;
        int recipientOrder = 0;
        String logHead = null;
        String userKey = null;
        String appUserId = null;
        long startTime = 0L;
        long endTime = 0L;

        try {
            if ((conn == null) || (conn.isClosed())) {
                throw new DBException("DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            reportType = pItaReportReq.getReportType();
            clientMsgKey = StringUtil.nvl(pItaReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(pItaReportReq.getRecipientNum().getString(true));
            recipientOrder = pItaReportReq.getRecipientOrder();
            // Any non-zero recipient order counts as a broadcast. For example, order 0 gives 'N'
            // and order 3 gives 'Y'.
            chBroadcastYn = (recipientOrder == 0) ? 'N' : 'Y';

            try {
                // A missing or unparsable tag is only logged. userKey and appUserId then stay
                // null, and the report is still applied.
                ItaTag itaTag = ItaTag.getItaTagFromJson(pItaReportReq.getItaTag().getString(true));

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

            // strQuery is set only for report types 1003 and 1004 when the message is not
            // broadcast; in every other case it stays null and the report is logged and skipped.
            if (reportType == 1003 || reportType == 1004) {
                logHead = "TALK";
                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpItaTalkRsltUpdate).append("(?, ?, ?, ?, ?)").toString();
                }
            }
            if (strQuery == null) {
                logger.info("RPT skipped, no result procedure: {}/reportType={}/recipientOrder={}", clientMsgKey, reportType, recipientOrder);
                return 0;
            }

            cstmt = conn.prepareCall(strQuery);
            // The five arguments, in order, are: the IB report code, the rsId, the message key, an
            // empty string, and the result time. The result time is converted from the PDU's long
            // value through Timestamp(long), which reads it as milliseconds since the epoch.
            cstmt.setString(1, pItaReportReq.getItaReportCodeIB());
            cstmt.setString(2, pItaReportReq.getRsId());
            cstmt.setString(3, clientMsgKey);
            cstmt.setString(4, "");
            cstmt.setTimestamp(5, new Timestamp(pItaReportReq.getDateRslt()));
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            startTime = System.currentTimeMillis();

            updatedCount = cstmt.executeUpdate();
            // The DB type is read from the configuration key "db" + dbIndex + ".type", with 1 as
            // the default. For example, dbIndex 2 reads "db2.type".
            int dbType = dbConf.getInt(new StringBuilder("db").append(dbIndex).append(".type").toString(), 1);
            if ((dbType == IBConst.DBMS_DB2) && (updatedCount == -1)) {
                updatedCount = 1; // db type 7 reports -1 for the call; count it as one row
            }

            conn.commit();

            // The measured time covers both executeUpdate and the commit.
            endTime = System.currentTimeMillis();
            logger.info("{} RPT: {}/{}/userKey={}/appUserId={}/updatedCnt={}/{}ms",
                    new Object[]{
                            logHead,
                            clientMsgKey,
                            (hidePersonalInfo_r(recipientNum).equals("<empty>")) ? "" : hidePersonalInfo_r(recipientNum),
                            userKey,
                            appUserId,
                            updatedCount,
                            (endTime - startTime)
                    });

            try {
                // The callback runs only for type 1003 and only when it is enabled. It runs after
                // the commit, so a callback failure is only logged and the stored result stays in
                // place.
                if (reportType == 1003) {
                    if (callbackManager.getUseItaCallback()) {
                        itaCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum,
                                pItaReportReq.getItaReportCodeIB(), "10000",
                                pItaReportReq.getDateRslt());
                    }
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

        return updatedCount;
    }

    @Override
    public int moveItaToLog() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            if ((conn == null) || (conn.isClosed())) {
                throw new DBException("DB Connection is not available.");
            }

            if (!cfDbUseFastMove) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpItaTalkLogMove).append("(?)").toString();
                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, cfItaId);
                updatedCount += cstmt.executeUpdate();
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
            } else {
                throw new SysException(e);
            }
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

    @Override
    public int deleteIta() throws SysException {
        return 0;
    }

    @Override
    public int validationQuery() throws SysException {
        PreparedStatement pstmt = null;
        String validation = "select 1 from dual";
        try {
            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();

            logger.debug("SELECT query is completed..");

        } catch (SQLException e) {
            logger.info(e.getMessage());
            if (sqlStateCodeCheck(e.getSQLState())) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } finally {
            try {
                pstmt.close();
            } catch (Exception e) {
            }
        }

        return 0;
    }
}
