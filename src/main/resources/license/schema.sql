-- Tables of the licence-management module (t_lic_*). H2 in MODE=MSSQLServer; one statement per ';' at line end.
CREATE TABLE t_lic_isvprod (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fproductid VARCHAR(100));
CREATE TABLE t_lic_isvprod_l (fpkid VARCHAR(64), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255), PRIMARY KEY (fid, flocaleid));
CREATE TABLE t_lic_group (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), ftype VARCHAR(10), fgroupdes VARCHAR(500), fprodid BIGINT DEFAULT 0);
CREATE TABLE t_lic_group_l (fpkid VARCHAR(64), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255), PRIMARY KEY (fid, flocaleid));
CREATE TABLE t_lic_groupversion (fid BIGINT PRIMARY KEY, fgroupid BIGINT NOT NULL, fproductversion VARCHAR(50), flocaleid VARCHAR(20), fname VARCHAR(255), fgroupdes VARCHAR(500));
CREATE TABLE t_lic_module (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fversion VARCHAR(50));
CREATE TABLE t_lic_module_l (fpkid VARCHAR(64), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255), PRIMARY KEY (fid, flocaleid));
CREATE TABLE t_lic_license (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fproductno VARCHAR(100), fproductid VARCHAR(100), fprodid BIGINT DEFAULT 0, ftype VARCHAR(10), factivedate DATETIME, fexpdate DATETIME, findustry VARCHAR(100), fproductversion VARCHAR(50), fmodetype INT DEFAULT 0,
  fprodname VARCHAR(255), fgroupnumber VARCHAR(100), fgroupname VARCHAR(255), fgroupdes VARCHAR(500), ftotalcountlist INT, fassignedcountlist INT, fremaincountlist INT, flicensetype VARCHAR(10), flegalassignedcount INT, flegalremaincount INT, fbegindate_visible DATETIME, fenddate_visible DATETIME);
CREATE TABLE t_lic_licensedetail (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fgroupid BIGINT, ftotalcount INT DEFAULT 0, fassignedcount INT DEFAULT 0, fremaincount INT DEFAULT 0, fbegindate DATETIME, fenddate DATETIME);
CREATE TABLE t_lic_licensegroupapps (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT NOT NULL, fbizappid VARCHAR(64), fmoduleid VARCHAR(64), fmodulebegindate DATETIME, fmoduleenddate DATETIME);
CREATE TABLE t_lic_license_trial (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fproductno VARCHAR(100), fproductid VARCHAR(100), fprodid BIGINT DEFAULT 0, ftype VARCHAR(10), factivedate DATETIME, fexpdate DATETIME, findustry VARCHAR(100), fproductversion VARCHAR(50), fmodetype INT DEFAULT 0);
CREATE TABLE t_lic_licdetail_trial (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fgroupid BIGINT, ftotalcount INT DEFAULT 0, fassignedcount INT DEFAULT 0, fremaincount INT DEFAULT 0, fbegindate DATETIME, fenddate DATETIME);
CREATE TABLE t_lic_licgroupapps_trial (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT NOT NULL, fbizappid VARCHAR(64), fmoduleid VARCHAR(64), fmodulebegindate DATETIME, fmoduleenddate DATETIME);
CREATE TABLE t_lic_userlicensegroup (fid BIGINT PRIMARY KEY, fuserid BIGINT, fgroupid BIGINT, forgid BIGINT DEFAULT 0, fsyncstatus VARCHAR(10), fstatus VARCHAR(10), flicensesource VARCHAR(10), fassigntime DATETIME, fsynclogid BIGINT DEFAULT 0);
CREATE TABLE t_lic_userlicgroup_trial (fid BIGINT PRIMARY KEY, fuserid BIGINT, fgroupid BIGINT, forgid BIGINT DEFAULT 0, fsyncstatus VARCHAR(10), fstatus VARCHAR(10), flicensesource VARCHAR(10), fassigntime DATETIME, fsynclogid BIGINT DEFAULT 0);
CREATE TABLE t_lic_usergroupdif (fuserid BIGINT PRIMARY KEY, fcreatetime DATETIME);
CREATE TABLE t_lic_legalassign (fid BIGINT PRIMARY KEY, forgid BIGINT, fgroupid BIGINT, fassignednum INT DEFAULT 0, fusednum INT DEFAULT 0);
CREATE TABLE t_lic_userbitmapindex (fid BIGINT PRIMARY KEY, fbitmapindex INT);
CREATE TABLE t_lic_groupuserrel (fgroupid BIGINT NOT NULL, fbitmapindex INT NOT NULL, PRIMARY KEY (fgroupid, fbitmapindex));
CREATE TABLE T_LIC_Snapshot (fid BIGINT PRIMARY KEY, fsnapshottype VARCHAR(10), fdata CLOB, fcreatorid BIGINT DEFAULT 0, fcreatetime DATETIME);
CREATE TABLE t_lic_assignlog (fid BIGINT PRIMARY KEY, fuserid BIGINT, foptime DATETIME, fassignuserid BIGINT DEFAULT 0, fgroupid BIGINT DEFAULT 0, flicensesource VARCHAR(10), foperate VARCHAR(10), fstatus CHAR(1), fdescription VARCHAR(2000));
CREATE TABLE t_lic_licsynclog (fid BIGINT PRIMARY KEY, fuserid BIGINT, foptime DATETIME, foperation VARCHAR(50), fsuccess CHAR(1), fdescription VARCHAR(2000));
CREATE TABLE t_lic_licsynclogdetail (fid BIGINT PRIMARY KEY, ftaskid BIGINT, fuser VARCHAR(255), fphone VARCHAR(100), femail VARCHAR(255), freason VARCHAR(2000), fdescription VARCHAR(2000), fsuccess CHAR(1), foperation VARCHAR(50));
CREATE TABLE t_lic_licenselog (fid BIGINT PRIMARY KEY, fuserid BIGINT, foptime DATETIME, foperation VARCHAR(255), fmessage VARCHAR(4000));
CREATE TABLE t_lic_standdevconfig (fid BIGINT PRIMARY KEY, fentitytypeid VARCHAR(100), fbizappid VARCHAR(64), fstatus VARCHAR(10), fcomment VARCHAR(500), fcreaterid BIGINT DEFAULT 0, fcreatetime DATETIME, fmodifytime DATETIME);
CREATE TABLE t_lic_expirenotice (fgroupid BIGINT PRIMARY KEY, fenddate DATETIME, fnoticetime DATETIME);
