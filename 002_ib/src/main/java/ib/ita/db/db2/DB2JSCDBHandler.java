/*
 * Runs the DB2 job-side procedures on the connection inherited from JSCDBHandler. The statistics
 * methods do no work and return false. moveItaToLogPast calls a single procedure with the
 * configured ITA id inside one transaction and returns the driver's update count.
 */
package ib.ita.db.db2;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class DB2JSCDBHandler extends JSCDBHandler {
	public DB2JSCDBHandler() {
		super();
	}

	public DB2JSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}

	@Override
	public boolean createStatisticsTable() throws IBException {
		return false;
	}

	@Override
	public boolean executeStatistics(boolean useIta) throws IBException {
		return false;
	}

	@Override
	public int moveItaToLogPast() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			// An unavailable connection throws DBException inside the try. The DBException catch
			// then attempts a rollback and rethrows it unchanged; that rollback fails quietly when
			// conn is null.
			if ((conn == null) || (conn.isClosed())) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);
			strQuery = new StringBuilder("call ").append(cfDbSpPrefix).append(cfSpItaTranLogMovePast).append("(?)").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfItaId);
			updatedCount += cstmt.executeUpdate();
			// The statement is closed here and again in finally. The second close is harmless
			// because its exception is ignored.
			cstmt.close();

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

			// Non-SQL failures are wrapped in SysException here, not in IBException as in the ITA
			// handler.
			throw new SysException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return updatedCount;
	}
}
