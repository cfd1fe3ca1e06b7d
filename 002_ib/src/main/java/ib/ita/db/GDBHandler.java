package ib.ita.db;

import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared base for handlers driven by the collector: holds procedure names from db.cf, gateway
 * charset, run-window state and the time of the last completed work.
 */
abstract public class GDBHandler extends DBHandler {

	// 프로시저명
	protected String cfSpCommonCreate = null;
	protected String cfSpCommonBanlist = null;
	protected String cfSpCommonCheckPriv = null;
	protected String cfSpCommonBtnInfo = null;
	protected String cfSpTalkCreate = null;
	protected String cfSpTalkLogCreate = null;
	protected String cfSpTalkTranSelect = null;
	protected String cfSpTalkUpdate = null;
	protected String cfSpTalkTranRsltUpdate = null;
	protected String cfSpTalkTranLogMove = null;
	protected String cfSpTalkTranRsltDelete = null;
	protected String cfSpTalkCustomFailbackInsert = null;

	// Gateway 설정
	protected String cfGwCharset = null; // Gateway charset

	// Collector 설정
	protected boolean cfRuntimeCheck = false; // Collector 구동시간 체크 사용 여부
	protected String cfRuntimeStart = null; // Collector 구동 시작시간
	protected String cfRuntimeEnd = null; // Collector 구동 종료시간
	protected boolean cfOvertimeFail = false; // 응답 대기시간 초과된 아이템 FAIL 처리 여부

	protected boolean isWorkingTime = true;	// collector가 작업 가능한 시간인지 체크합니다.
	protected boolean isFirstRun = true;	// First run 인지 체크합니다.

	protected static List<String> limitedChangeWords = new ArrayList<String>();
	
	protected long lastWorkTime = 0;

	// CP 설정
	protected String cfPollingResponseTimeout = null;
	protected String cfRealtimeResponseTimeout = null;

	protected boolean cfUseFailback = false;

	public GDBHandler() {
		super();
	}

	public GDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();

		this.readITACF();
		this.readDBMSCF();
		// Starts the idle clock at init so getLastWorkTime is meaningful before the first unit of
		// work.
		this.lastWorkTime = System.currentTimeMillis();
	}

	// ITA.cf 설정 읽기
	private void readITACF() throws IBException {
		try {
			// Any value other than "1" disables the check; the default "1" turns it on with the
			// 00:00-24:00 window.
			this.cfRuntimeCheck = itaConf.get("runtime.collector.check", "1").equals("1");
			this.cfRuntimeStart = StringUtil.nvl(itaConf.get("runtime.collector.start", "00:00"));
			this.cfRuntimeEnd = StringUtil.nvl(itaConf.get("runtime.collector.end", "24:00"));

			this.cfOvertimeFail = itaConf.get("runtime.collector.overtimefail", "0").equals("1");

			this.cfGwCharset = StringUtil.nvl(itaConf.get("gw.charset", ""));

			// Kept as strings; the defaults 86400 and 30 are in the unit the consumers apply.
			this.cfPollingResponseTimeout = StringUtil.nvl(itaConf.get("polling.response.timeout", "86400"));
			this.cfRealtimeResponseTimeout = StringUtil.nvl(itaConf.get("realtime.response.timeout", "30"));

			// trim() lets "1 " still enable failback, unlike the other flags, which must match "1"
			// exactly.
			this.cfUseFailback = itaConf.get("failback.sms_lms.use", "0").trim().equals("1");
			
		} catch(Exception e) {
			// Wraps any failure while reading ITA.cf so callers see one configuration exception
			// type.
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	// db.cf 설정 읽기
	private void readDBMSCF() throws IBException {
		this.cfSpCommonCreate = dbConf.get("spname.common_create", "sp_ita_common_create").trim();
		this.cfSpCommonBanlist = dbConf.get("spname.common_banlist", "sp_ita_common_banlist").trim();
		this.cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "sp_ita_common_checkprivilege").trim();
		this.cfSpCommonBtnInfo = dbConf.get("spname.common_btninfo", "sp_common_btninfo").trim();

		this.cfSpTalkCreate = dbConf.get("spname.talk_create", "sp_ita_talk_tran_create").trim();
		this.cfSpTalkLogCreate = dbConf.get("spname.talk_log_create", "sp_ita_talk_log_create").trim();
		this.cfSpTalkTranSelect = dbConf.get("spname.talk_tran_select", "sp_ita_talk_tran_select").trim();
		this.cfSpTalkUpdate = dbConf.get("spname.talk_update", "sp_ita_talk_tran_update").trim();
		this.cfSpTalkTranRsltUpdate = dbConf.get("spname.talk_tran_rslt_update", "sp_ita_talk_tran_rslt_update").trim();
		// Names are trimmed so stray spaces in db.cf do not reach the procedure call.
		// cfSpTalkTranRsltDelete is not read here and stays null.
		this.cfSpTalkTranLogMove = dbConf.get("spname.talk_tran_log_move", "sp_ita_talk_log_move").trim();
		this.cfSpTalkCustomFailbackInsert = dbConf.get("spname.talk_failback_insert", "sp_ita_failback_insert").trim();
	}

	// Collector 구동 시간 체크
	public void checkRuntime() {
		if(this.cfRuntimeCheck) { // 구동 시간 검사 사용
			// Only "HH:MM" values (exactly five characters) enable the run window; any other
			// length is handled in the else branch below.
			if(this.cfRuntimeStart.length() == 5 && this.cfRuntimeEnd.length() == 5) { // 구동 시간 설정값 적용 여부
				if(this.isWorkingTime) { // 현재 작업 가능 시간
					// Re-evaluated on every call, so the flag tracks the configured window as the
					// clock crosses its start or end.
					this.isWorkingTime = DateUtil.isWorkingTime(this.cfRuntimeStart, this.cfRuntimeEnd);

					// Collector가 종료될 때 첫 구동일 경우 메세지 출력하지 않음
					if(!this.isWorkingTime && !this.isFirstRun) {
						this.logger.info("Collector is terminated. WorkingTime : [{} - {}]", new Object[]{this.cfRuntimeStart, this.cfRuntimeEnd});
					}
				} else { // 현재 작업 불가 시간
					this.isWorkingTime = DateUtil.isWorkingTime(this.cfRuntimeStart, this.cfRuntimeEnd);

					// Collector 시작 시 첫 구동일 경우 메세지 출력하지 않음
					if(this.isWorkingTime && !this.isFirstRun) {
						this.logger.info("Collector is started. WorkingTime : [{} - {}]", new Object[]{this.cfRuntimeStart, this.cfRuntimeEnd});
					}
				}
			} else { // 구동 시간 설정값 미적용
				// Both values empty means no window was set, so work is always allowed; a value
				// with the wrong length blocks all work until the config is fixed.
				if(this.cfRuntimeStart.equals("") && this.cfRuntimeEnd.equals("")) { // Collector 구동 시간 설정 값이 모두 빈 값
					this.isWorkingTime = true;
				} else { // Collector 구동 시간 설정 값 오류
					this.isWorkingTime = false;
				}
			}
		}

		// Cleared even when the run-time check is off, so later transitions are logged once it
		// applies.
		this.isFirstRun = false;
	}

	abstract public boolean createCommonTable() throws IBException;
	abstract public boolean testDBPrivileges() throws IBException;
	abstract public int selectBanList() throws IBException;
	abstract public boolean selectDbInfo() throws IBException;

	/**
	 * A non-null charset from the caller wins; otherwise the gateway charset is used, which may be
	 * the empty string.
	 */
	public String pickEncoding(String charset) throws SQLException {
		return charset != null ? charset : this.cfGwCharset;
	}

	/**
	 * Rebuilds the shared static list with %CHANGEWORD% and %CHANGEWORD1% to %CHANGEWORD5%, six
	 * entries; it is shared across all instances.
	 */
	public void setLimitedChangeWord() {
		limitedChangeWords.clear();

		limitedChangeWords.add("%CHANGEWORD%");
		for (int i = 0; i < 5; i++) {
			limitedChangeWords.add(new StringBuilder("%CHANGEWORD").append(Integer.toString(i+1)).append("%").toString());
		}
	}

	/**
	 * Call after each completed unit of work so idle time can be measured from getLastWorkTime.
	 */
	protected void refreshLastWorkTime() {
		this.lastWorkTime = System.currentTimeMillis();
	}

	public long getLastWorkTime() {
		return this.lastWorkTime;
	}
}
