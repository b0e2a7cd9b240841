-- Stand-in for the host platform: platform tables (users, orgs, permissions, parameters, messages, workflow, metadata).
-- Users (entity bos_user). fusername is the login name, also kept in t_sec_user_u for the module SQL.
CREATE TABLE t_sec_user (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100) DEFAULT '',
  fname VARCHAR(255) DEFAULT '',
  fusername VARCHAR(100) DEFAULT '',
  fphone VARCHAR(50) DEFAULT '',
  femail VARCHAR(100) DEFAULT '',
  fuid VARCHAR(50) DEFAULT '0',
  fenable CHAR(1) DEFAULT '1',
  fisforbidden CHAR(1) DEFAULT '0'
);
-- User login / registration state.
CREATE TABLE t_sec_user_u (
  fid BIGINT NOT NULL PRIMARY KEY,
  fusername VARCHAR(100) DEFAULT '',
  fisactived CHAR(1) DEFAULT '0',
  fisregisted CHAR(1) DEFAULT '0'
);
-- User positions (entry entryentity of bos_user): department and whether part-time.
CREATE TABLE t_sec_userposition (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fdptid BIGINT DEFAULT 0,
  forgstructureid BIGINT DEFAULT 0,
  fispartjob CHAR(1) DEFAULT '0'
);
-- Org units (entity bos_org). fislegalentity '1' = corporate org.
CREATE TABLE t_org_org (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100) DEFAULT '',
  fname VARCHAR(255) DEFAULT '',
  fenable CHAR(1) DEFAULT '1',
  fislegalentity CHAR(1) DEFAULT '0'
);
-- Org structure nodes (entity bos_org_structure): the full name of a node in the structure.
CREATE TABLE t_org_structure (
  fid BIGINT NOT NULL PRIMARY KEY,
  ffullname VARCHAR(1000) DEFAULT ''
);
-- Administrators: level (e.g. '10'), top admin '1', governs all users '1'.
CREATE TABLE t_perm_admin (
  fuserid BIGINT NOT NULL PRIMARY KEY,
  flevel VARCHAR(20) DEFAULT '',
  fistop CHAR(1) DEFAULT '0',
  fallusers CHAR(1) DEFAULT '0'
);
-- Orgs an administrator governs.
CREATE TABLE t_perm_adminorg (
  fuserid BIGINT NOT NULL,
  forgid BIGINT NOT NULL,
  PRIMARY KEY (fuserid, forgid)
);
-- Permission items (entity perm_permitem).
CREATE TABLE t_perm_permitem (
  fid VARCHAR(50) NOT NULL PRIMARY KEY,
  fname VARCHAR(255) DEFAULT ''
);
-- Permission items granted to users on an entity (fappid blank = any app).
CREATE TABLE t_perm_userperm (
  fuserid BIGINT NOT NULL,
  fappid VARCHAR(50) DEFAULT '',
  fentitynum VARCHAR(100) NOT NULL,
  fpermitemid VARCHAR(50) NOT NULL
);
-- System parameters per app and org (values as text).
CREATE TABLE t_bas_sysparam (
  fappid VARCHAR(50) NOT NULL,
  forgid BIGINT NOT NULL,
  fkey VARCHAR(100) NOT NULL,
  fvalue VARCHAR(2000),
  PRIMARY KEY (fappid, forgid, fkey)
);
-- SMS sent through the message centre, one row per message (fsuccess '1' = sent).
CREATE TABLE t_message_sms (
  fid BIGINT NOT NULL PRIMARY KEY,
  fsuccess CHAR(1) DEFAULT '1'
);
-- Workflow processes (fenable '1' = enabled).
CREATE TABLE t_wf_process (
  fid BIGINT NOT NULL PRIMARY KEY,
  fenable CHAR(1) DEFAULT '0'
);
-- Third-party apps of an account (a fixed row marks an upgraded data centre).
CREATE TABLE T_OPEN_3RDAPPS (
  fid BIGINT NOT NULL PRIMARY KEY
);
-- Business objects (entity bos_entityobject, key = its number), localised names in the _l table.
CREATE TABLE t_meta_entitydesign (
  fid VARCHAR(100) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100) DEFAULT ''
);
CREATE TABLE t_meta_entitydesign_l (
  fid VARCHAR(100) NOT NULL,
  flocaleid VARCHAR(20) NOT NULL,
  fname VARCHAR(255) DEFAULT '',
  PRIMARY KEY (fid, flocaleid)
);
-- Form metadata (entity bos_formmeta, key = form number).
CREATE TABLE t_meta_formdesign (
  fid VARCHAR(100) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100) DEFAULT '',
  fname VARCHAR(255) DEFAULT '',
  fmodeltype VARCHAR(50) DEFAULT '',
  ftype VARCHAR(10) DEFAULT '0',
  fisv VARCHAR(50) DEFAULT ''
);
-- Developer-portal applications (entity bos_devportal_bizapp). fdeploystatus '2' = deployed.
CREATE TABLE t_meta_bizapp (
  fid VARCHAR(50) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100) DEFAULT '',
  fname VARCHAR(255) DEFAULT '',
  fisv VARCHAR(50) DEFAULT '',
  fdeploystatus VARCHAR(10) DEFAULT '0'
);
