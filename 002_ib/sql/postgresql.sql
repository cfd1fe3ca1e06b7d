-- Talk tables and the functions the agent calls, on PostgreSQL (db<N>.type=5). The driver runs
-- " { call f(?) } " as a function call, so every procedure is a function: void where nothing is
-- returned, a refcursor where the handler reads " { ? = call f(?) } " as a ResultSet (only inside
-- a transaction, which the handlers keep open). Parameters bound with setString are varchar.
-- Names are the db.cf defaults (spname.*) with db.spprefix empty. Load with
--   PGPASSWORD=ita psql -h 127.0.0.1 -U ita -d itadb -f postgresql.sql      (setup-db.sh does this)
--
-- msg_status: '1' waiting to be sent (insert rows so), '2' queued or failed locally (report_code
-- then holds the E9xx code) and waiting for the result, '3' final after the result update.
-- ita_id is the agent instance (ha.ita.id, compared trimmed): an agent only takes its own rows.

-- 1. checkprivilege: the user may create, fill and drop a table.
CREATE OR REPLACE FUNCTION sp_ita_common_checkprivilege() RETURNS void AS $$
BEGIN
	CREATE TEMPORARY TABLE IF NOT EXISTS ita_priv_check (c int);
	INSERT INTO ita_priv_check VALUES (1);
	DROP TABLE ita_priv_check;
END $$ LANGUAGE plpgsql;

-- 2. common_create: the ban list (ban_type 'C' callback regex, 'T' content regex, 'R' recipient;
-- send_yn 'Y' = only logged, otherwise refused with E917).
CREATE OR REPLACE FUNCTION sp_ita_common_create() RETURNS void AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS ita_ban_list (
		ban_id			bigserial PRIMARY KEY,
		service_type	varchar(2) NOT NULL DEFAULT '3',
		ban_type		char(1) NOT NULL,
		content			varchar(200) NOT NULL,
		send_yn			char(1) NOT NULL DEFAULT 'N',
		reg_date		timestamp NOT NULL DEFAULT now()
	);
	CREATE INDEX IF NOT EXISTS ix_ita_ban_list ON ita_ban_list (service_type, ban_type, content);
END $$ LANGUAGE plpgsql;

-- 3. talk_create: the tran table, its current log table and the failback table. Safe to run
-- while the objects exist (Collector, Distributor, LogTransfer and TranDeleter all call it).
CREATE OR REPLACE FUNCTION sp_ita_talk_tran_create() RETURNS void AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS ita_talk_tran (
		mt_pr			bigserial PRIMARY KEY,
		ita_id			varchar(20) NOT NULL DEFAULT ' ',
		priority		varchar(2) NOT NULL DEFAULT 'S',
		msg_type		varchar(4) NOT NULL DEFAULT '1008',
		msg_status		char(1) NOT NULL DEFAULT '1',
		date_client_req	timestamp NOT NULL DEFAULT now(),
		subject			varchar(200),
		content			text,
		callback		varchar(25),
		recipient_num	varchar(25),
		country_code	varchar(8),
		crypto_yn		char(1),
		service_type	varchar(2) NOT NULL DEFAULT '3',
		ttl				int,
		charset			varchar(20),
		sender_key		varchar(40),
		template_code	varchar(30),
		response_method	varchar(10) NOT NULL DEFAULT 'push',
		ad_flag			char(1),
		img_url			varchar(500),
		img_link		varchar(500),
		kko_btn_info	text,
		user_key		varchar(100),
		app_user_id		varchar(100),
		optional_data	text,
		report_code		varchar(10),
		rs_id			varchar(30),
		date_mt_sent	timestamp,
		date_rslt		timestamp,
		reg_date		timestamp NOT NULL DEFAULT now()
	);
	CREATE INDEX IF NOT EXISTS ix_ita_talk_tran ON ita_talk_tran (msg_status, priority, ita_id, date_client_req);
	CREATE TABLE IF NOT EXISTS ita_talk_log (LIKE ita_talk_tran INCLUDING DEFAULTS, PRIMARY KEY (mt_pr));
	CREATE TABLE IF NOT EXISTS ita_talk_failback (
		mt_pr			bigint NOT NULL,
		report_code		varchar(10) NOT NULL,
		reg_date		timestamp NOT NULL DEFAULT now()
	);
END $$ LANGUAGE plpgsql;

-- 4. banlist: the ban entries of one service type, as a cursor.
CREATE OR REPLACE FUNCTION sp_ita_common_banlist(p_service_type varchar) RETURNS refcursor AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR SELECT ban_type, content, send_yn FROM ita_ban_list WHERE service_type = p_service_type;
	RETURN c;
END $$ LANGUAGE plpgsql;

-- 5. tran_select: waiting rows of one priority for this instance whose request time has come.
-- With p_bancheck 'Y' a recipient on the ban list ('R') gives ban_type 'R' and its send_yn.
-- A row without its own ttl gets p_ttl (minutes). The rows stay '1' until tran_update.
CREATE OR REPLACE FUNCTION sp_ita_talk_tran_select(p_priority varchar, p_ttl int, p_ita_id varchar, p_bancheck varchar) RETURNS refcursor AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT mt_pr, priority, subject, content, callback, recipient_num, country_code, date_client_req, reg_date,
		msg_type, crypto_yn, service_type, COALESCE(NULLIF(ttl, 0), p_ttl) AS ttl, charset,
		b.ban_type, b.send_yn,
		sender_key, template_code, response_method, ad_flag, img_url, img_link, kko_btn_info,
		user_key, app_user_id, optional_data
	FROM ita_talk_tran t
	LEFT JOIN (SELECT service_type AS b_service_type, content AS b_content, MAX(ban_type) AS ban_type, MIN(send_yn) AS send_yn
			FROM ita_ban_list WHERE ban_type = 'R' GROUP BY service_type, content) b
		ON p_bancheck = 'Y' AND b.b_service_type = t.service_type AND b.b_content = t.recipient_num
	WHERE t.msg_status = '1' AND t.priority = p_priority AND trim(t.ita_id) = trim(p_ita_id)
		AND t.date_client_req <= now()
	ORDER BY t.mt_pr
	LIMIT 1000;
	RETURN c;
END $$ LANGUAGE plpgsql;

-- 6. tran_update: after the row is queued (p_mt_substate '') or failed locally (the E9xx code).
CREATE OR REPLACE FUNCTION sp_ita_talk_tran_update(p_mt_mo varchar, p_broadcast_yn varchar, p_mt_pr varchar, p_mt_seq int,
	p_msg_status varchar, p_mt_substate varchar, p_reserved varchar) RETURNS void AS $$
BEGIN
	UPDATE ita_talk_tran SET msg_status = p_msg_status, report_code = NULLIF(p_mt_substate, ''), date_mt_sent = now()
	WHERE mt_pr = p_mt_pr::bigint;
END $$ LANGUAGE plpgsql;

-- 7. tran_rslt_update: the result makes the row final.
CREATE OR REPLACE FUNCTION sp_ita_talk_tran_rslt_update(p_report_code varchar, p_rs_id varchar, p_mt_pr varchar,
	p_vendor_msg_key varchar, p_date_rslt timestamp) RETURNS void AS $$
BEGIN
	UPDATE ita_talk_tran SET msg_status = '3', report_code = p_report_code, rs_id = NULLIF(p_rs_id, ''), date_rslt = p_date_rslt
	WHERE mt_pr = p_mt_pr::bigint;
END $$ LANGUAGE plpgsql;

-- 8. failback_insert: a failed row to be sent again by another channel.
CREATE OR REPLACE FUNCTION sp_ita_failback_insert(p_mt_pr varchar, p_report_code varchar) RETURNS void AS $$
BEGIN
	INSERT INTO ita_talk_failback (mt_pr, report_code) VALUES (p_mt_pr::bigint, p_report_code);
END $$ LANGUAGE plpgsql;

-- 9. log_move: final rows of this instance go from the tran table to ita_talk_log.
CREATE OR REPLACE FUNCTION sp_ita_talk_log_move(p_ita_id varchar) RETURNS void AS $$
BEGIN
	INSERT INTO ita_talk_log SELECT * FROM ita_talk_tran WHERE msg_status = '3' AND trim(ita_id) = trim(p_ita_id)
		ON CONFLICT (mt_pr) DO NOTHING;
	DELETE FROM ita_talk_tran t USING ita_talk_log l
	WHERE l.mt_pr = t.mt_pr AND t.msg_status = '3' AND trim(t.ita_id) = trim(p_ita_id);
END $$ LANGUAGE plpgsql;

-- 10. rslt_delete: final rows of this instance leave the tran table, once their copy is in
-- ita_talk_log (the agent calls it only for types 3/4; here for the same contract).
CREATE OR REPLACE FUNCTION sp_ita_talk_tran_rslt_delete(p_ita_id varchar) RETURNS void AS $$
BEGIN
	PERFORM sp_ita_talk_log_move(p_ita_id);
END $$ LANGUAGE plpgsql;

-- 12. log_create: the monthly log table ita_talk_log_<yyyyMM>.
CREATE OR REPLACE FUNCTION sp_ita_talk_log_create(p_yyyymm varchar) RETURNS void AS $$
BEGIN
	IF p_yyyymm !~ '^[0-9]{6}$' THEN
		RAISE EXCEPTION 'yyyyMM expected';
	END IF;
	EXECUTE format('CREATE TABLE IF NOT EXISTS %I (LIKE ita_talk_log INCLUDING ALL)', 'ita_talk_log_' || p_yyyymm);
END $$ LANGUAGE plpgsql;

-- 11. log_move_past (daily): log rows of this instance older than yesterday go to the monthly
-- table of their request month.
CREATE OR REPLACE FUNCTION sp_ita_talk_log_move_past(p_ita_id varchar) RETURNS void AS $$
DECLARE
	v_month timestamp;
	v_to timestamp;
	v_until timestamp := current_date - 1;
BEGIN
	LOOP
		SELECT min(date_trunc('month', date_client_req)) INTO v_month FROM ita_talk_log
		WHERE trim(ita_id) = trim(p_ita_id) AND date_client_req < v_until;
		EXIT WHEN v_month IS NULL;
		v_to := least(v_month + interval '1 month', v_until);
		PERFORM sp_ita_talk_log_create(to_char(v_month, 'YYYYMM'));
		EXECUTE format('INSERT INTO %I SELECT * FROM ita_talk_log WHERE trim(ita_id) = trim($1) AND date_client_req >= $2 AND date_client_req < $3 ON CONFLICT DO NOTHING',
			'ita_talk_log_' || to_char(v_month, 'YYYYMM')) USING p_ita_id, v_month, v_to;
		DELETE FROM ita_talk_log WHERE trim(ita_id) = trim(p_ita_id) AND date_client_req >= v_month AND date_client_req < v_to;
	END LOOP;
END $$ LANGUAGE plpgsql;

-- 13. stat_create: daily counts per instance, message type and result code.
CREATE OR REPLACE FUNCTION sp_ita_stat_create() RETURNS void AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS ita_stat (
		stat_date		date NOT NULL,
		ita_id			varchar(20) NOT NULL,
		msg_type		varchar(4) NOT NULL,
		report_code		varchar(10) NOT NULL,
		cnt				int NOT NULL,
		reg_date		timestamp NOT NULL DEFAULT now(),
		PRIMARY KEY (stat_date, ita_id, msg_type, report_code)
	);
END $$ LANGUAGE plpgsql;

-- 14. stat_execute: five 'Y'/'N' service flags, #3 is the talk service (the agent binds the
-- others "N"). Counts yesterday's talk rows (tran table and ita_talk_log).
CREATE OR REPLACE FUNCTION sp_ita_stat_execute(p_flag1 varchar, p_flag2 varchar, p_talk_yn varchar, p_flag4 varchar, p_flag5 varchar) RETURNS void AS $$
BEGIN
	IF p_talk_yn = 'Y' THEN
		INSERT INTO ita_stat (stat_date, ita_id, msg_type, report_code, cnt)
		SELECT current_date - 1, ita_id, msg_type, COALESCE(report_code, ''), count(*)
		FROM (SELECT ita_id, msg_type, report_code, date_client_req FROM ita_talk_tran
			UNION ALL SELECT ita_id, msg_type, report_code, date_client_req FROM ita_talk_log) r
		WHERE r.date_client_req >= current_date - 1 AND r.date_client_req < current_date
		GROUP BY ita_id, msg_type, COALESCE(report_code, '')
		ON CONFLICT (stat_date, ita_id, msg_type, report_code) DO UPDATE SET cnt = EXCLUDED.cnt, reg_date = now();
	END IF;
END $$ LANGUAGE plpgsql;

DO $$ BEGIN PERFORM sp_ita_common_create(); PERFORM sp_ita_talk_tran_create(); PERFORM sp_ita_stat_create(); END $$;
