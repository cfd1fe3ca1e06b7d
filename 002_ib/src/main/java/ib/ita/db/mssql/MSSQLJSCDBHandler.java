/*
 * Runs the statistics stored procedures on SQL Server through the connection and settings
 * inherited from JSCDBHandler. Each method builds a JDBC escape call from cfDbSpPrefix and a
 * procedure name, turns auto-commit off, executes the call and commits. A SQLException rolls back
 * and becomes DBException when sqlStateCodeCheck accepts its SQL state, otherwise SysException.
 */
package ib.ita.db.mssql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MSSQLJSCDBHandler extends JSCDBHandler {

	public MSSQLJSCDBHandler() {
	}

	public MSSQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}

	@Override
	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).
				append(cfSpStatCreate).append("() } ").toString();

		// This check comes before the try, so a missing connection throws before auto-commit is
		// changed and no rollback is tried.
		if (isConnected() == false) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw new IBException(e);
		} finally {
			// If prepareCall failed, cstmt is still null; the NullPointerException from close is
			// swallowed so the first exception propagates.
			try { cstmt.close(); } catch (Exception e) { }
		}

		return true;
	}

	@Override
	public boolean executeStatistics(boolean useIta) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).
				append(cfSpStatExecute).append("(?, ?, ?, ?, ?) } ").toString();

		if (isConnected() == false) {
			throw new DBException("deleteStatusAll() DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// All five arguments default to "N" and only the third is replaced, so useIta=true
			// sends N, N, Y, N, N.
			for (int i = 1; i <= 5; i++) cstmt.setString(i, "N");
			cstmt.setString(3, useIta == true ? "Y" : "N");
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return true;
	}

	@Override
	public int moveItaToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		try {
			// Here the check is inside the try, so its DBException reaches the DBException
			// handler, which rolls back and rethrows it unwrapped.
			if (conn == null || conn.isClosed() == true) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).
					append(cfSpItaTranLogMovePast).
					append("(?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, cfItaId);
			updatedCount += cstmt.executeUpdate();
			// Closing a closed statement has no effect under JDBC, so the second close in finally
			// does no harm.
			cstmt.close();

			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			if (sqlStateCodeCheck(e.getSQLState()) == true) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) { }
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return updatedCount;
	}
}
