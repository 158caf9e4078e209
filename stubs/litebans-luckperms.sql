-- Stand-in for the tables of LiteBans and LuckPerms: only the columns that the addon reads,
-- counts and deletes. Runs in the current database (db.litebans-database / db.luckperms-database).
CREATE TABLE IF NOT EXISTS litebans_bans (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(36),
    reason VARCHAR(2048),
    banned_by_uuid VARCHAR(36),
    banned_by_name VARCHAR(128),
    removed_by_name VARCHAR(128),
    removed_by_reason VARCHAR(2048),
    removed_by_date TIMESTAMP NULL,
    time BIGINT NOT NULL,
    until BIGINT NOT NULL DEFAULT 0,
    silent BIT(1) NOT NULL DEFAULT 0,
    ipban BIT(1) NOT NULL DEFAULT 0,
    active BIT(1) NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS litebans_mutes LIKE litebans_bans;
CREATE TABLE IF NOT EXISTS litebans_warnings LIKE litebans_bans;
CREATE TABLE IF NOT EXISTS litebans_kicks (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(36),
    reason VARCHAR(2048),
    banned_by_uuid VARCHAR(36),
    banned_by_name VARCHAR(128),
    time BIGINT NOT NULL,
    silent BIT(1) NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS litebans_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(36),
    name VARCHAR(16),
    date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS luckperms_players (
    uuid VARCHAR(36) PRIMARY KEY,
    username VARCHAR(16) NOT NULL,
    primary_group VARCHAR(36) NOT NULL DEFAULT 'default'
);
CREATE TABLE IF NOT EXISTS luckperms_user_permissions (
    id INT AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(36) NOT NULL,
    permission VARCHAR(200) NOT NULL,
    value BOOLEAN NOT NULL DEFAULT 1,
    expiry BIGINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS luckperms_group_permissions (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(36) NOT NULL,
    permission VARCHAR(200) NOT NULL,
    value BOOLEAN NOT NULL DEFAULT 1,
    expiry BIGINT NOT NULL DEFAULT 0
);
