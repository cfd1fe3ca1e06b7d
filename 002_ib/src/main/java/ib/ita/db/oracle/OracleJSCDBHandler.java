/*
 * Runs the Oracle stored procedures for the statistics side over the inherited connection `conn`.
 * Each method builds an anonymous PL/SQL block of the form " begin
 * <cfDbSpPrefix><package>.<procedure>(...); end; " from configuration fields and checks the
 * connection before executing. It turns autocommit off, applies the query timeout only when
 * enabled, executes and commits. On failure it rolls back and reports through exceptions rather
 * than return values.
 */
package ib.ita.db.oracle;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class OracleJSCDBHandler extends JSCDBHandler {
	public OracleJSCDBHandler() {
		
	}
	
	public OracleJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	public void init() throws IBException {
		super.init();
	}
	
	/**
	 * Calls the statistics-creation procedure with no arguments; it returns true only after the
	 * commit, and every failure surfaces as an exception, so callers never receive false.
	 */
	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgSjs).append(".")
				.append(cfSpStatCreate).append("; \n ")
				.append(" end; \n ")
				.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// With autocommit off, the procedure's changes become visible only at the explicit
			// commit below and can be undone by the rollbacks in the catch blocks.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			// The comparison is exact and case-sensitive, so any value other than "Y" (including
			// "y") leaves the driver's default timeout in place.
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.executeUpdate();
			conn.commit();
		} catch(SQLException e) {
			// A failing rollback is ignored so that the original SQLException is the one reported.
			try { conn.rollback(); } catch(Exception ee) { }

			// SQL states accepted by sqlStateCodeCheck become a DBException carrying the driver's
			// message; all others are wrapped in SysException.
			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }

			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch(Exception ee) {}
		}

		return true;
	}

	/**
	 * Five service flags: the other four are bound "N", the third "Y" or "N" from useIta.
	 */
	public boolean executeStatistics(boolean useIta) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgSjs).append(".")
				.append(cfSpStatExecute).append("(?, ?, ?, ?, ?); \n ")
				.append(" end; \n ")
				.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// All five parameters are bound first and parameter 3 is overwritten afterwards, so
			// this order must be kept or the useIta value would be lost.
			for (int i = 1; i <= 5; i++) cstmt.setString(i, "N");
			cstmt.setString(3, useIta ? "Y" : "N");

			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.executeUpdate();
			conn.commit();
		} catch(SQLException e) {
			try { conn.rollback(); } catch(Exception ee) { }

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }

			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch(Exception ee) {}
		}

		return true;
	}

	/**
	 * Calls the ITA package's past-log move procedure with cfItaId as its only argument and
	 * returns the count reported by executeUpdate.
	 */
	public int moveItaToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;

		int updatedCount = 0;

		try {
			// The connection check sits inside the try, so its DBException goes through the
			// DBException handler below: rollback, then rethrown unchanged.
			if ((conn == null) || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			
			strQuery = new StringBuilder(" begin ")
					.append(cfDbSpPrefix).append(cfPkgIta).append(".")
					.append(cfSpItaTranLogMovePast).append("(?); \n ")
					.append(" end; \n ")
					.toString();

			cstmt = conn.prepareCall(strQuery);

			cstmt.setString(1, cfItaId); // cp_id
			
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			updatedCount += cstmt.executeUpdate();
			cstmt.close();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch(Exception ee) { }

			if (sqlStateCodeCheck(e.getSQLState())) {
				throw new DBException(e.getMessage(), e); 
			}
			throw new SysException(e);
		} catch (DBException e) {
			try { conn.rollback(); } catch(Exception ee) { }
			throw e;
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ee) { }
			// Unexpected exceptions are wrapped in SysException here, not IBException as in the
			// methods above, matching this method's throws clause.
			throw new SysException(e);
		} finally {
			try { cstmt.close(); } catch(Exception ee) {}
		}

		return updatedCount;
	}
}
