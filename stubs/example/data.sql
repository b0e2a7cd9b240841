-- Stand-in for the host platform: sample data of the example run (see README).
insert into t_sec_user (fid, fnumber, fname, fusername, fphone, femail, fenable, fisforbidden) values (1, 'admin', '管理员', 'admin', '13800000000', 'admin@example.com', '1', '0');
