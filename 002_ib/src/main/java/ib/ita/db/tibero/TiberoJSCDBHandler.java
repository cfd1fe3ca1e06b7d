/*
 * Drives the statistics and log-archive stored procedures on Tibero. Each is called as an
 * anonymous begin…end block on the inherited connection, inside its own manual transaction that is
 * committed on success and rolled back on failure. createStatisticsTable builds the statistics
 * tables. executeStatistics runs the statistics procedure with a flag for the ITA side.
 * moveItaToLogPast passes the configured ITA id to the procedure that moves log rows to the past
 * table.
 */
package ib.ita.db.tibero;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.db.JSCDBHandler;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class TiberoJSCDBHandler extends JSCDBHandler
{
	public TiberoJSCDBHandler()
	{
		super();
	}

	public TiberoJSCDBHandler(int intDbIndex)
	{
		super(intDbIndex);
	}

	@Override
	public void init() throws IBException
	{
		super.init();
	}

	@Override
	public boolean createStatisticsTable() throws IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery;

		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgSjs).append(".").append(cfSpStatCreate).append("; \n ")
			.append(" end; \n ")
			.toString();

		// The connection is checked before the try, so an unavailable connection throws
		// DBException with no rollback attempt.
		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			// Manual commit holds the procedure's changes until the commit below; the connection
			// stays in that mode afterwards.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (Exception e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw new IBException(e);
		}
		finally
		{
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	@Override
	public boolean executeStatistics(boolean boolIta) throws IBException
	{
		CallableStatement	cstmt = null;
		String				strQuery;

		strQuery =
			new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgSjs).append(".").append(cfSpStatExecute).append("(?, ?, ?, ?, ?); \n ")
			.append(" end; \n ")
			.toString();

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);

			// All five inputs start as "N" and only the third is then replaced, so boolIta true
			// sends N, N, Y, N, N.
			for (int i = 1; i <= 5; i++) cstmt.setString(i, "N");
			cstmt.setString(3, boolIta ? "Y" : "N");

			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (Exception e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw new IBException(e);
		}
		finally
		{
			try { cstmt.close(); } catch (Exception e) {}
		}

		return true;
	}

	/**
	 * 완료된 로그테이블을  과거 테이블로  이전.
	 * @return int
	 * @throws SysException
	 */
	@Override
	public int moveItaToLogPast() throws SysException
	{
		CallableStatement	cstmt = null;
		String				strQuery = null;
		int 				updatedCount = 0;

		try
		{
			// The connection check sits inside the try, so its DBException reaches the DBException
			// catch below, which rolls back and rethrows it unchanged instead of wrapping it in
			// SysException.
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}

			conn.setAutoCommit(false);

			strQuery =
				new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgIta).append(".").append(cfSpItaTranLogMovePast).append("(?); \n ")
				.append(" end; \n ")
				.toString();

			cstmt = conn.prepareCall(strQuery);
			// The single input is the configured cfItaId, not a caller argument.
			cstmt.setString(1, cfItaId);
			if (cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);

			// The result is whatever update count the driver reports for the block; since it is
			// added to zero, the return equals that single count.
			updatedCount+= cstmt.executeUpdate();

			// cstmt 종료
			cstmt.close();

			conn.commit();
		}
		catch (SQLException sqlE)
		{
			try { conn.rollback(); } catch (Exception e) {}

			if (sqlStateCodeCheck(sqlE.getSQLState())) {
				throw new DBException(sqlE.getMessage(), sqlE);
			} else {
				throw new SysException(sqlE);
			}
		}
		catch (DBException e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw e;
		}
		catch (Exception e)
		{
			try { conn.rollback(); } catch (Exception intE) {}

			throw new SysException(e);
		}
		finally
		{
			try { cstmt.close(); } catch (Exception e) {}
		}

		return updatedCount;
	}
}
