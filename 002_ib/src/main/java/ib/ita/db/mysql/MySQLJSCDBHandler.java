/*
 * MySQL side of the statistics handler: it creates the statistics table, runs the statistics
 * procedure, and moves ITA transfer rows into the past-log store. Each is a single stored
 * procedure call built from cfDbSpPrefix, and each runs in its own transaction that is committed
 * on success and rolled back on failure. SQL errors are mapped to DBException or SysException by
 * sqlStateCodeCheck.
 */
package ib.ita.db.mysql;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MySQLJSCDBHandler extends JSCDBHandler {
	
	public MySQLJSCDBHandler() {
		super();
	}

	public MySQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	// 
	// Database Access Function
	//
	@Override
	public void init() throws IBException  {
		super.init();
	}

	/**
	 * Calls cfSpStatCreate in one transaction. It returns true, or throws after rolling back.
	 */
	@Override
	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery;

		strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpStatCreate).append("(); ")
					.toString();

		if (! isConnected()) throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}

	@Override
	public boolean executeStatistics(boolean useIta) throws IBException {
		CallableStatement cstmt = null;
		String strQuery;

		strQuery = new StringBuilder()
					.append(" call ").append(cfDbSpPrefix).append(cfSpStatExecute).append("(?, ?, ?, ?, ?); ")
					.toString();

		if (! isConnected()) throw new DBException("DB Connection is not available.");
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// All five arguments default to "N", then argument 3 is replaced by the useIta flag.
			// For example, useIta true sends N, N, Y, N, N.
			for (int i = 1; i <= 5; i++) cstmt.setString(i, "N");
			cstmt.setString(3, (useIta == true)? "Y" : "N");
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Checks conn directly instead of calling isConnected, and passes cfItaId as the only
	 * procedure argument.
	 */
	@Override
	public int moveItaToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			if (conn == null || conn.isClosed()) 
				throw new DBException("DB Connection is not available.");
			
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpItaTranLogMovePast).append("(?); ").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1,  cfItaId);
			// The count is whatever the driver's executeUpdate reports for the procedure call.
			updatedCount += cstmt.executeUpdate();

			cstmt.close();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e1) {}
			if (sqlStateCodeCheck(e.getSQLState()))
				throw new DBException(e.getMessage(), e);
			else
				throw new SysException(e);
		} catch (DBException e) {
			// The DBException thrown by the connection check is rethrown unchanged, instead of
			// being wrapped in SysException by the generic catch below.
			try { conn.rollback(); } catch (Exception e1) {}
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e1) {}
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		// Returns the reported count only after a successful commit.
		return updatedCount;
	}
}
