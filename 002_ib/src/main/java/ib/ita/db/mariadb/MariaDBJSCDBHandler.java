/*
 * Runs the MariaDB stored procedures for statistics and log housekeeping: creating the statistics
 * tables, running the statistics aggregation and moving ITA rows to the past log. Each call builds
 * its procedure name from cfDbSpPrefix plus a configured name and runs in its own transaction on
 * the inherited conn. On failure the transaction is rolled back, and an SQLException is mapped to
 * DBException or SysException according to sqlStateCodeCheck.
 */
package ib.ita.db.mariadb;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MariaDBJSCDBHandler extends JSCDBHandler {

    /**
     * Constructor
     */
    public MariaDBJSCDBHandler() {
        super();
    }
    
    /**
     * Constructor
     */
    public MariaDBJSCDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
    }

    @Override
    public boolean createStatisticsTable() throws IBException {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" {call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpStatCreate)
                            .append("()} ")
                            .toString();

        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");            
        }
        
        try {
            // Auto-commit is switched off so the commit below covers all work the creation
            // procedure does; it is not switched back on afterwards.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            // Rollback errors are swallowed so the caller sees the original SQL failure.
            try {conn.rollback();} catch (Exception e1) {}
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try {cstmt.close();         } catch (Exception e) {}
        }
        return true;
    }

    @Override
    public boolean executeStatistics(boolean useIta) throws IBException {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" {call ")
                                    .append(cfDbSpPrefix)
                                    .append(cfSpStatExecute)
                                    .append("(?, ?, ?, ?, ?)} ")
                                    .toString();
        
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");            
        }
        
        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            // Five service flags: the other four are "N", parameter 3 (talk) follows useIta.
            for (int i = 1; i <= 5; i++) cstmt.setString(i, "N");
            cstmt.setString(3, useIta ? "Y" : "N");
            // The five-flag procedure is committed as one unit; any failure rolls it back and
            // throws instead of returning.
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
    public int moveItaToLogPast() throws SysException {
        
        CallableStatement cstmt  = null;
        String strQuery = null;
        int updatedCount = 0;
        
        try {    
                // The connection is checked directly here rather than through isConnected; the
                // DBException thrown is caught below, a rollback is attempted, and it is rethrown
                // unchanged.
                if ( conn == null || conn.isClosed() ) {
                    throw new DBException("DB Connection is not available.");            
                }
        
                conn.setAutoCommit(false);
                
                strQuery = new StringBuilder(" {call ")
                                .append(cfDbSpPrefix)
                                .append(cfSpItaTranLogMovePast)
                                .append("(?)} ")
                                .toString();

                cstmt = conn.prepareCall(strQuery);
                
                // The configured cfItaId is the procedure's only argument.
                cstmt.setString(1, cfItaId);
                // updatedCount starts at 0 and receives the single update count the driver reports
                // for the call.
                updatedCount += cstmt.executeUpdate();

            // The statement is closed before the commit; the second close in the finally block
            // ignores any error.
            cstmt.close();
            conn.commit();
        } catch (SQLException e) {
            try {conn.rollback();} catch (Exception e1) {}
            
            if (sqlStateCodeCheck(e.getSQLState()))
                throw new DBException(e.getMessage(), e);
            else
                throw new SysException(e);
        } catch (DBException e) {
            try {conn.rollback();} catch (Exception e1) {}
            throw e;
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception e1) {}
            // Any other failure, including one from commit, is rolled back and reported as a
            // SysException, matching the method's declared exception type.
            throw new SysException(e);
        } finally {
            try {cstmt.close();     } catch (Exception e) {}
        }
        
        // The returned value is the driver's update count for the procedure call, after the commit
        // has succeeded.
        return updatedCount;
    }
}
