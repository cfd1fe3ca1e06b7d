-- Talk tables and the procedures the agent calls, on MariaDB. One set serves both the MariaDB
-- handlers (db<N>.type=4, " {call sp(?)} ") and the MySQL handlers (type 3, " call sp(?); ").
-- Names are the db.cf defaults (spname.*) with db.spprefix empty. Load with
--   mariadb -uita -pita -h127.0.0.1 itadb < mariadb.sql      (setup-db.sh does this)
--
-- msg_status: '1' waiting to be sent (insert rows so), '2' queued or failed locally (report_code
-- then holds the E9xx code) and waiting for the result, '3' final after the result update.
-- ita_id is the agent instance (ha.ita.id, compared trimmed): an agent only takes its own rows.

DELIMITER //

-- 1. checkprivilege: the user may create, fill and drop a table.
CREATE OR REPLACE PROCEDURE sp_ita_common_checkprivilege()
BEGIN
	CREATE TEMPORARY TABLE IF NOT EXISTS ita_priv_check (c INT);
	INSERT INTO ita_priv_check VALUES (1);
	DROP TEMPORARY TABLE ita_priv_check;
END //

-- 2. common_create: the ban list (ban_type 'C' callback regex, 'T' content regex, 'R' recipient;
-- send_yn 'Y' = only logged, otherwise refused with E917).
CREATE OR REPLACE PROCEDURE sp_ita_common_create()
BEGIN
	CREATE TABLE IF NOT EXISTS ita_ban_list (
		ban_id			BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
		service_type	VARCHAR(2) NOT NULL DEFAULT '3',
		ban_type		CHAR(1) NOT NULL,
		content			VARCHAR(200) NOT NULL,
		send_yn			CHAR(1) NOT NULL DEFAULT 'N',
		reg_date		DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
		KEY ix_ita_ban_list (service_type, ban_type, content)
	) DEFAULT CHARSET = utf8mb4;
END //

-- 3. talk_create: the tran table, its current log table and the failback table. Safe to run
-- while the objects exist (Collector, Distributor, LogTransfer and TranDeleter all call it).
CREATE OR REPLACE PROCEDURE sp_ita_talk_tran_create()
BEGIN
	CREATE TABLE IF NOT EXISTS ita_talk_tran (
		mt_pr			BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
		ita_id			VARCHAR(20) NOT NULL DEFAULT ' ',
		priority		VARCHAR(2) NOT NULL DEFAULT 'S',
		msg_type		VARCHAR(4) NOT NULL DEFAULT '1008',
		msg_status		CHAR(1) NOT NULL DEFAULT '1',
		date_client_req	DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
		subject			VARCHAR(200) NULL,
		content			TEXT NULL,
		callback		VARCHAR(25) NULL,
		recipient_num	VARCHAR(25) NULL,
		country_code	VARCHAR(8) NULL,
		crypto_yn		CHAR(1) NULL,
		service_type	VARCHAR(2) NOT NULL DEFAULT '3',
		ttl				INT NULL,
		charset			VARCHAR(20) NULL,
		sender_key		VARCHAR(40) NULL,
		template_code	VARCHAR(30) NULL,
		response_method	VARCHAR(10) NOT NULL DEFAULT 'push',
		ad_flag			CHAR(1) NULL,
		img_url			VARCHAR(500) NULL,
		img_link		VARCHAR(500) NULL,
		kko_btn_info	TEXT NULL,
		user_key		VARCHAR(100) NULL,
		app_user_id		VARCHAR(100) NULL,
		optional_data	TEXT NULL,
		report_code		VARCHAR(10) NULL,
		rs_id			VARCHAR(30) NULL,
		date_mt_sent	DATETIME NULL,
		date_rslt		DATETIME NULL,
		reg_date		DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
		KEY ix_ita_talk_tran (msg_status, priority, ita_id, date_client_req)
	) DEFAULT CHARSET = utf8mb4;
	CREATE TABLE IF NOT EXISTS ita_talk_log LIKE ita_talk_tran;
	CREATE TABLE IF NOT EXISTS ita_talk_failback (
		mt_pr			BIGINT NOT NULL,
		report_code		VARCHAR(10) NOT NULL,
		reg_date		DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
		KEY ix_ita_talk_failback (mt_pr)
	) DEFAULT CHARSET = utf8mb4;
END //

-- 4. banlist: the ban entries of one service type.
CREATE OR REPLACE PROCEDURE sp_ita_common_banlist(IN p_service_type VARCHAR(2))
BEGIN
	SELECT ban_type, content, send_yn FROM ita_ban_list WHERE service_type = p_service_type;
END //

-- 5. tran_select: waiting rows of one priority for this instance whose request time has come.
-- With p_bancheck 'Y' a recipient on the ban list ('R') gives ban_type 'R' and its send_yn.
-- A row without its own ttl gets p_ttl (minutes). The rows stay '1' until tran_update.
CREATE OR REPLACE PROCEDURE sp_ita_talk_tran_select(IN p_priority VARCHAR(2), IN p_ttl INT, IN p_ita_id VARCHAR(20), IN p_bancheck CHAR(1))
BEGIN
	SELECT mt_pr, priority, subject, content, callback, recipient_num, country_code, date_client_req, reg_date,
		msg_type, crypto_yn, service_type, COALESCE(NULLIF(ttl, 0), p_ttl) AS ttl, charset,
		b.ban_type, b.send_yn,
		sender_key, template_code, response_method, ad_flag, img_url, img_link, kko_btn_info,
		user_key, app_user_id, optional_data
	FROM ita_talk_tran t
	LEFT JOIN (SELECT service_type AS b_service_type, content AS b_content, MAX(ban_type) AS ban_type, MIN(send_yn) AS send_yn
			FROM ita_ban_list WHERE ban_type = 'R' GROUP BY service_type, content) b
		ON p_bancheck = 'Y' AND b.b_service_type = t.service_type AND b.b_content = t.recipient_num
	WHERE t.msg_status = '1' AND t.priority = p_priority AND TRIM(t.ita_id) = TRIM(p_ita_id)
		AND t.date_client_req <= NOW()
	ORDER BY t.mt_pr
	LIMIT 1000;
END //

-- 6. tran_update: after the row is queued (p_mt_substate '') or failed locally (the E9xx code).
CREATE OR REPLACE PROCEDURE sp_ita_talk_tran_update(IN p_mt_mo CHAR(1), IN p_broadcast_yn CHAR(1), IN p_mt_pr BIGINT, IN p_mt_seq INT,
	IN p_msg_status CHAR(1), IN p_mt_substate VARCHAR(10), IN p_reserved VARCHAR(30))
BEGIN
	UPDATE ita_talk_tran SET msg_status = p_msg_status, report_code = NULLIF(p_mt_substate, ''), date_mt_sent = NOW()
	WHERE mt_pr = p_mt_pr;
END //

-- 7. tran_rslt_update: the result makes the row final.
CREATE OR REPLACE PROCEDURE sp_ita_talk_tran_rslt_update(IN p_report_code VARCHAR(10), IN p_rs_id VARCHAR(30), IN p_mt_pr BIGINT,
	IN p_vendor_msg_key VARCHAR(30), IN p_date_rslt DATETIME)
BEGIN
	UPDATE ita_talk_tran SET msg_status = '3', report_code = p_report_code, rs_id = NULLIF(p_rs_id, ''), date_rslt = p_date_rslt
	WHERE mt_pr = p_mt_pr;
END //

-- 8. failback_insert: a failed row to be sent again by another channel.
CREATE OR REPLACE PROCEDURE sp_ita_failback_insert(IN p_mt_pr BIGINT, IN p_report_code VARCHAR(10))
BEGIN
	INSERT INTO ita_talk_failback (mt_pr, report_code) VALUES (p_mt_pr, p_report_code);
END //

-- 9. log_move: final rows of this instance go from the tran table to ita_talk_log.
CREATE OR REPLACE PROCEDURE sp_ita_talk_log_move(IN p_ita_id VARCHAR(20))
BEGIN
	INSERT IGNORE INTO ita_talk_log SELECT * FROM ita_talk_tran WHERE msg_status = '3' AND TRIM(ita_id) = TRIM(p_ita_id);
	DELETE t FROM ita_talk_tran t JOIN ita_talk_log l ON l.mt_pr = t.mt_pr
	WHERE t.msg_status = '3' AND TRIM(t.ita_id) = TRIM(p_ita_id);
END //

-- 10. rslt_delete (TranDeleter, types 3/4): final rows of this instance leave the tran table.
-- A row is deleted only once its copy is in ita_talk_log, so with db.fastlogmove=1 (no log_move)
-- the history is still kept.
CREATE OR REPLACE PROCEDURE sp_ita_talk_tran_rslt_delete(IN p_ita_id VARCHAR(20))
BEGIN
	CALL sp_ita_talk_log_move(p_ita_id);
END //

-- 12. log_create: the monthly log table ita_talk_log_<yyyyMM>.
CREATE OR REPLACE PROCEDURE sp_ita_talk_log_create(IN p_yyyymm VARCHAR(6))
BEGIN
	IF p_yyyymm NOT REGEXP '^[0-9]{6}$' THEN
		SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'yyyyMM expected';
	END IF;
	SET @ita_sql = CONCAT('CREATE TABLE IF NOT EXISTS ita_talk_log_', p_yyyymm, ' LIKE ita_talk_log');
	PREPARE ita_stmt FROM @ita_sql;
	EXECUTE ita_stmt;
	DEALLOCATE PREPARE ita_stmt;
END //

-- 11. log_move_past (daily): log rows of this instance older than yesterday go to the monthly
-- table of their request month.
CREATE OR REPLACE PROCEDURE sp_ita_talk_log_move_past(IN p_ita_id VARCHAR(20))
BEGIN
	DECLARE v_month DATE;
	DECLARE v_until DATE DEFAULT CURDATE() - INTERVAL 1 DAY;
	move_loop: LOOP
		SET v_month = (SELECT MIN(DATE_FORMAT(date_client_req, '%Y-%m-01')) FROM ita_talk_log
			WHERE TRIM(ita_id) = TRIM(p_ita_id) AND date_client_req < v_until);
		IF v_month IS NULL THEN
			LEAVE move_loop;
		END IF;
		CALL sp_ita_talk_log_create(DATE_FORMAT(v_month, '%Y%m'));
		SET @ita_sql = CONCAT('INSERT IGNORE INTO ita_talk_log_', DATE_FORMAT(v_month, '%Y%m'),
			' SELECT * FROM ita_talk_log WHERE TRIM(ita_id) = TRIM(?) AND date_client_req >= ? AND date_client_req < ?');
		SET @ita_id = p_ita_id, @ita_from = v_month, @ita_to = LEAST(v_month + INTERVAL 1 MONTH, v_until);
		PREPARE ita_stmt FROM @ita_sql;
		EXECUTE ita_stmt USING @ita_id, @ita_from, @ita_to;
		DEALLOCATE PREPARE ita_stmt;
		DELETE FROM ita_talk_log WHERE TRIM(ita_id) = TRIM(p_ita_id) AND date_client_req >= @ita_from AND date_client_req < @ita_to;
	END LOOP move_loop;
END //

-- 13. stat_create: daily counts per instance, message type and result code.
CREATE OR REPLACE PROCEDURE sp_ita_stat_create()
BEGIN
	CREATE TABLE IF NOT EXISTS ita_stat (
		stat_date		DATE NOT NULL,
		ita_id			VARCHAR(20) NOT NULL,
		msg_type		VARCHAR(4) NOT NULL,
		report_code		VARCHAR(10) NOT NULL,
		cnt				INT NOT NULL,
		reg_date		DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (stat_date, ita_id, msg_type, report_code)
	) DEFAULT CHARSET = utf8mb4;
END //

-- 14. stat_execute: five 'Y'/'N' service flags, #3 is the talk service (the agent binds the
-- others "N"). Counts yesterday's talk rows (tran table and ita_talk_log).
CREATE OR REPLACE PROCEDURE sp_ita_stat_execute(IN p_flag1 CHAR(1), IN p_flag2 CHAR(1), IN p_talk_yn CHAR(1), IN p_flag4 CHAR(1), IN p_flag5 CHAR(1))
BEGIN
	IF p_talk_yn = 'Y' THEN
		REPLACE INTO ita_stat (stat_date, ita_id, msg_type, report_code, cnt)
		SELECT CURDATE() - INTERVAL 1 DAY, ita_id, msg_type, COALESCE(report_code, ''), COUNT(*)
		FROM (SELECT ita_id, msg_type, report_code, date_client_req FROM ita_talk_tran
			UNION ALL SELECT ita_id, msg_type, report_code, date_client_req FROM ita_talk_log) r
		WHERE r.date_client_req >= CURDATE() - INTERVAL 1 DAY AND r.date_client_req < CURDATE()
		GROUP BY ita_id, msg_type, COALESCE(report_code, '');
	END IF;
END //

DELIMITER ;

CALL sp_ita_common_create();
CALL sp_ita_talk_tran_create();
CALL sp_ita_stat_create();
