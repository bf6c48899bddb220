-- 以 root 执行: 库与其用户、表结构、初始登录账号 admin / admin123
CREATE DATABASE IF NOT EXISTS wakershome DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'wakershome'@'localhost' IDENTIFIED BY 'wakershome';
GRANT ALL ON wakershome.* TO 'wakershome'@'localhost';
USE wakershome;
CREATE TABLE IF NOT EXISTS `user` (
  id VARCHAR(32) PRIMARY KEY,
  loginname VARCHAR(64) NOT NULL UNIQUE,
  username VARCHAR(64),
  password VARCHAR(64) NOT NULL,
  unitname VARCHAR(128),
  unionId VARCHAR(32),
  member INT DEFAULT 0,
  roles VARCHAR(255),
  permissions TEXT
);
CREATE TABLE IF NOT EXISTS sys_union (
  id VARCHAR(32) PRIMARY KEY,
  unionname VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS comment_zb (
  id VARCHAR(32) PRIMARY KEY,
  annual INT,
  assessment VARCHAR(255),
  reviewMode INT,
  commentTarget INT,
  assessmentMode INT,
  unionIds JSON
);
CREATE TABLE IF NOT EXISTS comment_nr (
  id VARCHAR(32) PRIMARY KEY,
  zb_id VARCHAR(32),
  content TEXT,
  contentNumber INT,
  remark TEXT
);
CREATE TABLE IF NOT EXISTS comment_bz (
  id VARCHAR(32) PRIMARY KEY,
  nr_id VARCHAR(32),
  zb_id VARCHAR(32),
  inspection TEXT,
  score DOUBLE,
  single_score DOUBLE,
  contentNumber INT
);
CREATE TABLE IF NOT EXISTS comment_peo (
  id VARCHAR(32) PRIMARY KEY,
  zbId VARCHAR(32),
  userId VARCHAR(32),
  userName VARCHAR(64),
  unionId VARCHAR(32),
  unionName VARCHAR(128),
  evaluatedPersonType VARCHAR(32),
  reviewResult VARCHAR(32),
  files JSON
);
CREATE TABLE IF NOT EXISTS comment_union_grading (
  id VARCHAR(32) PRIMARY KEY,
  zbId VARCHAR(32),
  unionId VARCHAR(32),
  gradingName VARCHAR(64),
  isGrading BOOLEAN DEFAULT FALSE,
  gradingTime DATETIME
);
CREATE TABLE IF NOT EXISTS comment_export (
  id VARCHAR(32) PRIMARY KEY,
  name VARCHAR(255),
  zbIds JSON,
  createTime DATETIME
);
INSERT IGNORE INTO `user` (id, loginname, username, password, roles, permissions)
VALUES ('admin', 'admin', '管理员', '240be518fabd2724ddb6f04eeb1da5967448d7e831c08c8fa822809f74c720a9', 'sysadmin', '*');
