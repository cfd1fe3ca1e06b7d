/*
 * Builds the vendor-specific statistics handler for one configured database index and loads the
 * procedure names its subclasses call. getDBHandler loads db.cf into the shared dbConf, maps that
 * index's type to one of seven vendor subclasses, and runs init on the new object before returning
 * it. init chains to the parent init and then reads the statistics-create, statistics-execute and
 * past-log-move procedure names. Subclasses supply table creation, statistics execution and the
 * move of rows to past logs.
 */
package ib.ita.db;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.IBConst;
import ib.frame.exception.IBException;
import ib.ita.db.db2.DB2JSCDBHandler;
import ib.ita.db.mariadb.MariaDBJSCDBHandler;
import ib.ita.db.mssql.MSSQLJSCDBHandler;
import ib.ita.db.mysql.MySQLJSCDBHandler;
import ib.ita.db.oracle.OracleJSCDBHandler;
import ib.ita.db.postgresql.PostgreSQLJSCDBHandler;
import ib.ita.db.tibero.TiberoJSCDBHandler;

/**
 * Base for statistics handlers; getDBHandler picks the vendor subclass from db.cf.
 */
abstract public class JSCDBHandler extends DBHandler {

	// 프로시저명
	protected String cfSpStatCreate = null;
	protected String cfSpStatExecute = null;
	protected String cfSpItaTranLogMovePast = null;
	protected String cfSpItaClientLogMovePast = null;

	public JSCDBHandler() {
		super();
	}

	public JSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Returns a handler that has already been initialized, so callers can use it at once; any
	 * IBException from init propagates and no handler is returned.
	 */
	static public JSCDBHandler getDBHandler(int _dbIndex) throws IBException {
		JSCDBHandler dbHandler = null;

		dbConf = IBConfiguration.getInstance("db.cf");
		// The key is built from the index, so index 2 reads "db2.type"; when the key is absent the
		// type defaults to 1.
		int dbType = dbConf.getInt(new StringBuilder("db").append(_dbIndex).append(".type").toString(), 1);

		switch(dbType) {
		case IBConst.DBMS_ORACLE: // Oracle
			dbHandler = new OracleJSCDBHandler(_dbIndex);
			dbHandler.init();

			break;
		case IBConst.DBMS_MSSQL: // MSSQL
			dbHandler = new MSSQLJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_MYSQL: // MySQL
			dbHandler = new MySQLJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_MARIADB: // MariaDB
			dbHandler = new MariaDBJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_POSTGRESQL: // PostgreSQL
			dbHandler = new PostgreSQLJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_TIBERO: // Tibero
			dbHandler = new TiberoJSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_DB2: // DB2
			dbHandler = new DB2JSCDBHandler(_dbIndex);
			dbHandler.init();
			break;
		// Any type value that matches none of the cases above still yields a working handler, the
		// MySQL one, rather than null.
		default: // 기본 값 MySQL
			dbHandler = new MySQLJSCDBHandler(_dbIndex);
			dbHandler.init();

			break;
		}

		return dbHandler;
	}

	/**
	 * DBHandler 클래스 초기화
	 * 
	 * @see ib.ita.db.DBHandler#init()
	 */
	@Override
	public void init() throws IBException {
		super.init();

		// Runs after super.init so the parent setup is done first; the names read here are stored
		// exactly as given in db.cf, without trimming.
		this.readDBMSCF();
	}

	/**
	 * db.cf 설정 읽기
	 * 
	 * @throws IBException
	 */
	private void readDBMSCF() throws IBException {
		this.cfSpItaTranLogMovePast = dbConf.get("spname.talk_tran_log_move_past", "sp_ita_talk_log_move_past");
		this.cfSpStatCreate = dbConf.get("spname.stat_create", "sp_ita_stat_create");
		this.cfSpStatExecute = dbConf.get("spname.stat_execute", "sp_ita_stat_execute");
	}

	abstract public boolean createStatisticsTable() throws IBException;

	abstract public boolean executeStatistics(boolean useIta) throws IBException;

	abstract public int moveItaToLogPast() throws IBException;

}
