/*
 * Creates the vendor-specific report handler for one database index and prepares the procedure
 * names and callback objects its subclasses use. getDBHandler loads db.cf into the shared dbConf,
 * reads the index's type, and constructs and initializes the matching subclass, with MySQL as the
 * fallback. init runs the parent init, reads the procedure names from db.cf, and then obtains the
 * ITA callback from the callback manager singleton. Subclasses implement table creation, applying
 * report results, moving processed rows to log tables, deletion and a validation query.
 */
package ib.ita.db;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.IBConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.ita.callback.IBCallbackManager;
import ib.ita.callback.IBITACallback;
import ib.ita.db.db2.DB2RPTDBHandler;
import ib.ita.db.mariadb.MariaDBRPTDBHandler;
import ib.ita.db.mssql.MSSQLRPTDBHandler;
import ib.ita.db.mysql.MySQLRPTDBHandler;
import ib.ita.db.oracle.OracleRPTDBHandler;
import ib.ita.db.postgresql.PostgreSQLRPTDBHandler;
import ib.ita.db.tibero.TiberoRPTDBHandler;
import ib.pdu.ita.IBPduItaReportReq;

/**
 * Base for report handlers that apply delivery results to tran rows and move them to log tables;
 * getDBHandler selects the vendor subclass.
 */
abstract public class RPTDBHandler extends DBHandler {

	protected String cfSpCommonCreate = null;
	protected String cfSpCommonBanlist = null;
	protected String cfSpCommonCheckPriv = null;
	protected String cfSpItaCreate = null;
	protected String cfSpItaLogCreate = null;
	protected String cfSpItaTalkRsltUpdate = null;
	protected String cfSpItaTalkRsltDelete = null;
	protected String cfSpItaTalkLogMove = null;
	protected String cfSpItaTalkLogMovePast = null;
	protected String cfSpItaFailbackInsert = null;

	/**
	 * Set only in init, so it and itaCallback stay null on a handler that has been constructed but
	 * not initialized.
	 */
	protected IBCallbackManager callbackManager = null;
	protected IBITACallback itaCallback = null;

	public RPTDBHandler() {
		super();
	}

	public RPTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	static public RPTDBHandler getDBHandler(int _dbIndex) throws IBException {
		RPTDBHandler dbHandler = null;

		// Assigns the static dbConf before any handler exists, so the readDBMSCF that runs inside
		// init reads from this same configuration.
		dbConf = IBConfiguration.getInstance("db.cf");
		// For index 0 the key is "db0.type"; a missing key gives type 1.
		int dbType = dbConf.getInt(new StringBuilder("db").append(_dbIndex).append(".type").toString(), 1);

		switch(dbType) {
		case IBConst.DBMS_ORACLE: // Oracle
			dbHandler = new OracleRPTDBHandler(_dbIndex);
			dbHandler.init();

			break;
		case IBConst.DBMS_MSSQL: // MSSQL
			dbHandler = new MSSQLRPTDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_MYSQL: // MySQL
			dbHandler = new MySQLRPTDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_MARIADB: // MariaDB
			dbHandler = new MariaDBRPTDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_POSTGRESQL: // PostgreSQL
			dbHandler = new PostgreSQLRPTDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_TIBERO: // Tibero
			dbHandler = new TiberoRPTDBHandler(_dbIndex);
			dbHandler.init();
			break;
		case IBConst.DBMS_DB2: // DB2
			dbHandler = new DB2RPTDBHandler(_dbIndex);
			dbHandler.init();
			break;
		// Unknown type values fall back to the MySQL handler, so the method never returns null.
		default: // 기본 값 MySQL
			dbHandler = new MySQLRPTDBHandler(_dbIndex);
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

		// Procedure names are read before the callback lookup, so a failure in the callback
		// manager leaves the names already set.
		this.readDBMSCF();

		// The manager is taken as a singleton, so every report handler shares one manager and gets
		// its ITA callback from it.
		this.callbackManager = IBCallbackManager.getInstance();
		this.itaCallback = this.callbackManager.getItaCallbackInstance();
	}

	/**
	 * db.cf 설정 읽기
	 * 
	 * @throws IBException
	 */
	private void readDBMSCF() throws IBException {
		this.cfSpCommonCreate = dbConf.get("spname.common_create", "sp_ita_common_create");
		this.cfSpCommonBanlist = dbConf.get("spname.common_banlist", "sp_ita_common_banlist");
		this.cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "sp_ita_common_checkprivilege");
		this.cfSpItaCreate = dbConf.get("spname.talk_create", "sp_ita_talk_tran_create");
		this.cfSpItaLogCreate = dbConf.get("spname.talk_log_create", "sp_ita_talk_log_create");
		this.cfSpItaTalkRsltUpdate = dbConf.get("spname.talk_tran_rslt_update", "sp_ita_talk_tran_rslt_update");
		this.cfSpItaTalkRsltDelete = dbConf.get("spname.talk_tran_rslt_delete", "sp_ita_talk_tran_rslt_delete");
		this.cfSpItaTalkLogMove = dbConf.get("spname.talk_tran_log_move", "sp_ita_talk_log_move");
		this.cfSpItaTalkLogMovePast = dbConf.get("spname.talk_tran_log_move_past", "sp_ita_talk_log_move_past");
		// Only the failback procedure name is trimmed; the other names are used exactly as written
		// in db.cf, so stray spaces there reach the procedure call unchanged.
		this.cfSpItaFailbackInsert = dbConf.get("spname.talk_failback_insert", "sp_ita_failback_insert").trim();
	}

	abstract public boolean createItaTable() throws IBException;

	abstract public boolean createItaLogTable(String _date) throws IBException;

	/**
	 * Takes one report request PDU and returns an int count from the subclass; it may raise
	 * DBException, SysException or IBException, so callers must handle all three.
	 */
	abstract public int updateResult(IBPduItaReportReq _req) throws DBException, SysException, IBException;

	abstract public int moveItaToLog() throws SysException;

	abstract public int deleteIta() throws SysException;

	/**
	 * Declared to throw only SysException, like moveItaToLog and deleteIta, which lets callers use
	 * it for a plain connection check.
	 */
	abstract public int validationQuery() throws SysException;

}
