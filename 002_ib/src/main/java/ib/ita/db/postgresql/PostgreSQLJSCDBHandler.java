/*
 * Runs the statistics and log-move stored procedures on the inherited conn, each call in its own
 * transaction that is committed on success and rolled back on failure. Procedure names are
 * cfDbSpPrefix plus a configured name, and SQL errors map to DBException or SysException through
 * sqlStateCodeCheck.
 */
package ib.ita.db.postgresql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class PostgreSQLJSCDBHandler extends JSCDBHandler {
	
	public PostgreSQLJSCDBHandler() {
		super();
	}

	public PostgreSQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		super.init();
	}	
	
	@Override
	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpStatCreate).append("() } ")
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
	 * All five arguments are first set to "N", then argument 3 is overwritten from useIta; for
	 * useIta true the procedure receives N, N, Y, N, N.
	 */
	@Override
	public boolean executeStatistics(boolean useIta) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder()
		.append(" { call ")
		.append(cfDbSpPrefix).append(cfSpStatExecute).append("(?, ?, ?, ?, ?) } ")
		.toString();
		
		if (!isConnected())		throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			for (int i = 1; i <= 5; i++) cstmt.setString(i, "N");
			cstmt.setString(3, useIta ? "Y" : "N");
			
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
	 * Calls the ITA log move-past procedure for this ITA id.
	 */
	@Override
	public int moveItaToLogPast() throws SysException{
		// Passes cfItaId as the only argument and returns the update count the driver reports for
		// the call.
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			// check DB connection
			if (conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");

			// DB commit handling
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder()
			.append(" { call ")
			.append(cfDbSpPrefix).append(cfSpItaTranLogMovePast).append("(?) } ")
			.toString();
			
			// #1. prepareCall
			cstmt = conn.prepareCall(strQuery);
			// #2. parameter
			cstmt.setString(1, cfItaId);
			// #3. execute
			updatedCount += cstmt.executeUpdate();
			// The statement is closed before commit; the finally block closes it again, which JDBC
			// treats as a no-op.
			cstmt.close();

			conn.commit();
			
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			if (sqlStateCodeCheck(e.getSQLState())) throw new DBException(e.getMessage(), e);
			throw new SysException(e);
		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}
		return updatedCount;
	}
}
