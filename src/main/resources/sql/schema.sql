-- Metadata schema of the BI platform (PostgreSQL). Applied at every start by spring-context.xml:
-- each statement is idempotent, so an empty database comes up by itself.

-- ---------------------------------------------------------------- user-side
-- user-side: users, jobs and menus, departments, companies, company services and theme,
-- avatars, password history, login log, messages, billing (LoginMapper, RetripsdMapper,
-- SafetyMapper, UserMapper, UserListMapper, CisawMapper, CompanyMapper, DeptMapper,
-- FinanceMapper, ThemeMapper, MsgMapper). Times are 'yyyy-MM-dd HH:mm:ss' strings.

-- users: user_id upper-case, password MD5 hex (lower-case) when is.md5.encrypted=true,
-- company_flag '0' single user / '1' enterprise, del_flag '1' = deleted
create table if not exists user_info (
	user_id varchar(32) not null primary key,
	user_name varchar(100),
	user_password varchar(64),
	mobile_num varchar(20),
	email varchar(100),
	company_id varchar(32),
	company_flag char(1) default '0',
	dep_id varchar(32),
	del_flag char(1) not null default '0',
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists user_info_mobile_num on user_info (mobile_num);
create index if not exists user_info_email on user_info (lower(email));
create index if not exists user_info_company_id on user_info (company_id);
create index if not exists user_info_dep_id on user_info (dep_id);

-- jobs of a user: A administrator, B project manager / analyst, C ordinary user
create table if not exists user_job (
	user_id varchar(32) not null,
	job_id varchar(8) not null,
	admin_id varchar(32),
	admin_time varchar(25),
	primary key (user_id, job_id)
);

create table if not exists job_info (
	job_id varchar(8) not null primary key,
	job_name varchar(100),
	job_desc varchar(500),
	index_func_id varchar(32),
	sort_num integer default 0
);

-- menus: subsystem, folder (parent_id = sys_id at the top), function (page_url without funcId)
create table if not exists sys_info (
	sys_id varchar(32) not null primary key,
	sys_name varchar(100),
	sort_num integer default 0,
	valid_flag char(1) default '1'
);

create table if not exists func_folder (
	folder_id varchar(32) not null primary key,
	folder_name varchar(100),
	parent_id varchar(32),
	sys_id varchar(32),
	sort_num integer default 0
);

-- company_flag: null all users, '0' single users only, '1' enterprise users only
create table if not exists func_info (
	func_id varchar(32) not null primary key,
	func_name varchar(100),
	sys_id varchar(32),
	folder_id varchar(32),
	page_url varchar(500) not null,
	icon varchar(100),
	func_target varchar(20),
	company_flag char(1),
	sort_num integer default 0,
	valid_flag char(1) default '1'
);

create table if not exists job_func (
	job_id varchar(8) not null,
	func_id varchar(32) not null,
	primary key (job_id, func_id)
);

create table if not exists job_func_oper (
	job_id varchar(8) not null,
	func_id varchar(32) not null,
	oper_id varchar(32) not null,
	oper_flag char(1),
	primary key (job_id, func_id, oper_id)
);

-- departments: root has parent_dep_id '0' and dep_degree 1
create table if not exists dep_info (
	dep_id varchar(32) not null primary key,
	dep_name varchar(100),
	dep_desc varchar(500),
	parent_dep_id varchar(32),
	dep_degree integer not null default 1,
	company_id varchar(32),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists dep_info_company_id on dep_info (company_id);
create index if not exists dep_info_parent_dep_id on dep_info (parent_dep_id);

-- companies: space in MB, balance and vantages in yuan x 100
create table if not exists company_info (
	company_id varchar(32) not null primary key,
	company_name varchar(200),
	company_type varchar(32),
	company_flag char(1) default '0',
	all_space integer not null default 0,
	used_space integer not null default 0,
	balance integer not null default 0,
	vantages integer not null default 0,
	max_user_num integer not null default 0,
	del_flag char(1) not null default '0',
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);

create table if not exists company_type (
	company_type_id varchar(32) not null primary key,
	company_type_name varchar(100),
	sort_num integer default 0
);

-- join applications: handle_state '1' applied, '2' agreed, '3' refused, '4' withdrawn,
-- '6' in handling at login, '9' handed over
create table if not exists company_auth (
	msg_id varchar(32) not null primary key,
	user_id varchar(32) not null,
	company_id varchar(32),
	handle_state char(1) not null default '1',
	apply_msg varchar(500),
	apply_time varchar(25),
	handle_user_id varchar(32),
	handle_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists company_auth_user_id on company_auth (user_id);

create table if not exists company_blacklist (
	company_id varchar(32) not null,
	user_id varchar(32) not null,
	admin_id varchar(32),
	admin_time varchar(25),
	primary key (company_id, user_id)
);

-- services and security switches of a company (one row per company)
create table if not exists open_service (
	company_id varchar(32) not null primary key,
	valid_flag char(1) not null default '1',
	psd_level char(1) default '1',
	open_watermark char(1) default '0',
	sms_captcha char(1) default '0',
	data_no_copy char(1) default '0',
	open_email_flag char(1) default '1',
	admin_id varchar(32),
	admin_time varchar(25)
);

create table if not exists company_theme (
	company_id varchar(32) not null primary key,
	skin varchar(32),
	open_logo_flag char(1) default '0',
	logo_img bytea,
	admin_id varchar(32),
	admin_time varchar(25)
);

create table if not exists user_img (
	user_id varchar(32) not null primary key,
	img bytea,
	admin_time varchar(25)
);

create table if not exists user_pwd_his (
	his_id bigserial primary key,
	user_id varchar(32) not null,
	user_password varchar(64),
	admin_time varchar(25)
);
create index if not exists user_pwd_his_user_id on user_pwd_his (user_id);

create table if not exists login_log (
	log_id bigserial primary key,
	user_id varchar(32) not null,
	admin_ip varchar(255),
	browser_version varchar(1000),
	admin_time varchar(25)
);
create index if not exists login_log_user_id on login_log (user_id, admin_time);

-- platform messages, one row per recipient (MsgUtil writes, MsgMapper reads)
-- msg_level '1','2','3', send_user_id 'ADMIN' = system
create table if not exists msg_info (
	msg_id varchar(32) not null primary key,
	msg_title varchar(200),
	msg_content text,
	msg_level char(1),
	send_user_id varchar(32),
	accept_user_id varchar(32),
	read_state char(1) not null default '0',
	del_flag char(1) not null default '0',
	send_time varchar(25)
);
create index if not exists msg_info_accept_user_id on msg_info (accept_user_id);

-- billing: money in yuan x 100
create table if not exists recharge_info (
	recharge_id varchar(32) not null primary key,
	company_id varchar(32),
	pay_money integer not null default 0,
	recharge_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists recharge_info_company_id on recharge_info (company_id);

-- order_num: MB for service FW10001 (storage), otherwise a number of users
create table if not exists consume_info (
	consume_id varchar(32) not null primary key,
	company_id varchar(32),
	service_id varchar(32),
	order_num integer not null default 0,
	consume_money integer not null default 0,
	consume_time varchar(25)
);
create index if not exists consume_info_company_id on consume_info (company_id);

create table if not exists service_info (
	service_id varchar(32) not null primary key,
	service_name varchar(100)
);

-- seed ----------------------------------------------------------------------------------

insert into service_info (service_id, service_name) values ('FW10001', '存储空间') on conflict do nothing;
insert into service_info (service_id, service_name) values ('FW10002', '用户数') on conflict do nothing;

insert into company_type (company_type_id, company_type_name, sort_num) values ('T01', '企业', 1) on conflict do nothing;
insert into company_type (company_type_id, company_type_name, sort_num) values ('T02', '政府机构', 2) on conflict do nothing;
insert into company_type (company_type_id, company_type_name, sort_num) values ('T03', '其他', 3) on conflict do nothing;

-- the first company (its storage database is created on first use by StorageDBUtil)
insert into company_info (company_id, company_name, company_type, company_flag, all_space, used_space,
	balance, vantages, max_user_num, del_flag, create_id, create_time, admin_id, admin_time)
values ('C0001', '默认企业', 'T01', '1', 10240, 0, 0, 0, 50, '0', 'BIADMIN', '2024-01-01 00:00:00',
	'BIADMIN', '2024-01-01 00:00:00') on conflict do nothing;

insert into dep_info (dep_id, dep_name, dep_desc, parent_dep_id, dep_degree, company_id, admin_id, admin_time)
values ('DP0001', '默认企业', '企业根部门', '0', 1, 'C0001', 'BIADMIN', '2024-01-01 00:00:00') on conflict do nothing;

insert into open_service (company_id, valid_flag, psd_level, open_watermark, sms_captcha, data_no_copy,
	open_email_flag, admin_id, admin_time)
values ('C0001', '1', '1', '0', '0', '0', '1', 'BIADMIN', '2024-01-01 00:00:00') on conflict do nothing;

-- the administrator: user id BIADMIN, password bi123456 (stored as its lower-case MD5 hex)
insert into user_info (user_id, user_name, user_password, mobile_num, email, company_id, company_flag,
	dep_id, del_flag, create_id, create_time, admin_id, admin_time)
values ('BIADMIN', '系统管理员', md5('bi123456'), null, null, 'C0001', '1', 'DP0001', '0', 'BIADMIN',
	'2024-01-01 00:00:00', 'BIADMIN', '2024-01-01 00:00:00') on conflict do nothing;

insert into job_info (job_id, job_name, job_desc, index_func_id, sort_num) values ('A', '管理员', '企业管理员', 'F0101', 1) on conflict do nothing;
insert into job_info (job_id, job_name, job_desc, index_func_id, sort_num) values ('B', '项目经理', '项目经理、分析师', 'F0101', 2) on conflict do nothing;
insert into job_info (job_id, job_name, job_desc, index_func_id, sort_num) values ('C', '普通用户', '普通用户', 'F0101', 3) on conflict do nothing;

insert into user_job (user_id, job_id, admin_id, admin_time) values ('BIADMIN', 'A', 'BIADMIN', '2024-01-01 00:00:00') on conflict do nothing;

insert into sys_info (sys_id, sys_name, sort_num, valid_flag) values ('SYS01', '系统管理', 90, '1') on conflict do nothing;
insert into func_folder (folder_id, folder_name, parent_id, sys_id, sort_num) values ('FD0101', '个人中心', 'SYS01', 'SYS01', 1) on conflict do nothing;

insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0101', '个人信息', 'SYS01', 'FD0101', '/platform/sysmanage/user/info', null, null, null, 1, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0102', '账号安全', 'SYS01', 'FD0101', '/platform/sysmanage/user/safety', null, null, null, 2, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0103', '账户信息', 'SYS01', 'FD0101', '/platform/sysmanage/user/account', null, null, '1', 3, '1') on conflict do nothing;

insert into job_func (job_id, func_id) values ('A', 'F0101') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0102') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0103') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0101') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0102') on conflict do nothing;
insert into job_func (job_id, func_id) values ('C', 'F0101') on conflict do nothing;
insert into job_func (job_id, func_id) values ('C', 'F0102') on conflict do nothing;

-- resource management pages (their controllers and views exist) for jobs A and B
insert into sys_info (sys_id, sys_name, sort_num, valid_flag) values ('SYS02', '资源管理', 10, '1') on conflict do nothing;
insert into func_folder (folder_id, folder_name, parent_id, sys_id, sort_num) values ('FD0201', '数据资源', 'SYS02', 'SYS02', 1) on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0201', '数据库管理', 'SYS02', 'FD0201', '/platform/resmanage/db/data-manage', null, null, null, 11, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0202', '维度管理', 'SYS02', 'FD0201', '/platform/resmanage/dim/dim-list', null, null, null, 12, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0203', '分组管理', 'SYS02', 'FD0201', '/platform/resmanage/group/list', null, null, null, 13, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0204', '指标导航', 'SYS02', 'FD0201', '/platform/resmanage/navi/list', null, null, null, 14, '1') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0201') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0202') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0203') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0204') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0201') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0202') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0203') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0204') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0205', '开放接口订阅', 'SYS02', 'FD0201', '/platform/openapi/openapi-list-page', null, null, null, 15, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0206', '下载管理', 'SYS02', 'FD0201', '/platform/resmanage/db/data-downfile', null, null, null, 16, '1') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0205') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0206') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0205') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0206') on conflict do nothing;

-- report pages for jobs A and B
insert into sys_info (sys_id, sys_name, sort_num, valid_flag) values ('SYS03', '数据分析', 20, '1') on conflict do nothing;
insert into func_folder (folder_id, folder_name, parent_id, sys_id, sort_num) values ('FD0301', '报表', 'SYS03', 'SYS03', 1) on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0301', '选择数据', 'SYS03', 'FD0301', '/platform/dataview/chooseDataPage', null, null, null, 21, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0302', '实时分析大屏', 'SYS03', 'FD0301', '/platform/dataview/real-time-app', null, null, null, 22, '1') on conflict do nothing;
insert into func_info (func_id, func_name, sys_id, folder_id, page_url, icon, func_target, company_flag, sort_num, valid_flag)
values ('F0303', '推广报表有效期', 'SYS03', 'FD0301', '/platform/dataview/report-expiredate', null, null, null, 23, '1') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0301') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0302') on conflict do nothing;
insert into job_func (job_id, func_id) values ('A', 'F0303') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0301') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0302') on conflict do nothing;
insert into job_func (job_id, func_id) values ('B', 'F0303') on conflict do nothing;

-- ---------------------------------------------------------------- data-side
-- Data resources: registered databases and their rights, data sets (files, imported tables,
-- directly connected tables, table views), their attributes, sharing, data links, offline
-- exports, and the lookups the data pages use. Times are 'yyyy-MM-dd HH:mm:ss' strings.

-- registered source databases (DBMapper), interface_flag 0 extract, 1 DACP, 2 direct connection
create table if not exists config_db (
	db_id varchar(40) primary key,
	db_name varchar(100),
	db_type varchar(20),
	db_driver varchar(200),
	db_url varchar(500),
	db_user varchar(100),
	db_password varchar(200),
	db_desc varchar(500),
	db_alias varchar(100),
	db_schema varchar(100),
	db_space varchar(40),
	interface_flag char(1) default '0',
	pro_id varchar(40),
	company_id varchar(40),
	create_id varchar(40),
	create_time varchar(25),
	admin_id varchar(40),
	admin_time varchar(25)
);
create index if not exists idx_config_db_company on config_db (company_id);

-- users granted a registered database
create table if not exists config_db_right (
	db_id varchar(40) not null,
	user_id varchar(40) not null,
	admin_id varchar(40),
	admin_time varchar(25),
	primary key (db_id, user_id)
);

-- offline export requests, file_state 1 being made, 2 done, 3 failed
create table if not exists log_down_file (
	log_id varchar(40) primary key,
	data_id varchar(40),
	down_type varchar(10),
	offline_flag char(1) default '0',
	file_state varchar(10) default '1',
	file_progress integer default 0,
	file_type varchar(10),
	file_name varchar(200),
	expire_date varchar(25),
	log_desc varchar(500),
	del_flag char(1) default '0',
	admin_id varchar(40),
	admin_time varchar(25)
);
create index if not exists idx_log_down_file_admin on log_down_file (admin_id);

-- data set type 1: uploaded file, import_state 1 saved, 2 importing, 9 imported
create table if not exists config_import_file (
	data_id varchar(40) primary key,
	data_name varchar(200),
	file_suffix varchar(10),
	table_desc varchar(500),
	import_state varchar(10),
	storage_space integer default 0,
	storage_db_id varchar(40),
	record_num integer default 0,
	classify_id varchar(40),
	last_update_time varchar(25),
	del_flag char(1) default '0',
	hit_count integer default 0,
	company_id varchar(40),
	create_id varchar(40),
	create_time varchar(25),
	admin_id varchar(40),
	admin_time varchar(25)
);
create index if not exists idx_config_import_file_company on config_import_file (company_id);

-- data set type 2: table extracted from a registered database, import_state 0 new, 2 importing, 9 imported
create table if not exists config_import_table (
	data_id varchar(40) primary key,
	data_table varchar(200),
	data_name varchar(200),
	is_share char(1),
	split_type varchar(10),
	split_postfix varchar(40),
	update_period varchar(10),
	next_update_time varchar(25),
	db_id varchar(40),
	data_num integer default 0,
	table_desc varchar(500),
	import_state varchar(10),
	storage_space integer default 0,
	storage_db_id varchar(40),
	record_num integer default 0,
	storage_type varchar(10),
	data_type varchar(10),
	classify_id varchar(40),
	interface_flag char(1) default '0',
	modify_flag char(1) default '0',
	del_flag char(1) default '0',
	hit_count integer default 0,
	last_update_time varchar(25),
	company_id varchar(40),
	create_id varchar(40),
	create_time varchar(25),
	admin_id varchar(40),
	admin_time varchar(25)
);
create index if not exists idx_config_import_table_db on config_import_table (db_id);

-- data set type 5: table read in place from a registered database
create table if not exists config_connect_table (
	data_id varchar(40) primary key,
	data_table varchar(200),
	data_name varchar(200),
	db_id varchar(40),
	table_alias varchar(20),
	date_field_id varchar(100),
	table_type varchar(10),
	tables_storage varchar(10),
	storage_field varchar(100),
	storage_sql text,
	etl_db_id varchar(40),
	table_time_sql text,
	table_time varchar(100),
	table_desc varchar(500),
	classify_id varchar(40),
	data_type varchar(10),
	is_share char(1),
	company_id varchar(500),
	hit_count integer default 0,
	modify_flag char(1) default '0',
	del_flag char(1) default '0',
	create_id varchar(40),
	create_time varchar(25),
	admin_id varchar(40),
	admin_time varchar(25)
);
create index if not exists idx_config_connect_table_db on config_connect_table (db_id);

-- attributes (columns) of every data set, attr_class 1 common, 2 custom expression
create table if not exists config_attr (
	attr_id varchar(40) primary key,
	data_id varchar(40),
	import_type varchar(10),
	attr_name varchar(200),
	group_id varchar(40),
	attr_type varchar(10),
	attr_class varchar(10),
	field_name text,
	column_type varchar(50),
	col_length integer default 0,
	col_scale integer default 0,
	filter_type varchar(40),
	dim_id varchar(40),
	caliber_id varchar(40),
	order_id integer default 0,
	is_used char(1) default '1',
	expression varchar(100),
	super_range varchar(200),
	attr_field_id varchar(100),
	diy_relation text,
	admin_id varchar(40),
	admin_time varchar(25)
);
create index if not exists idx_config_attr_data on config_attr (data_id, order_id);

-- type, length and scale of an attribute before its values were formatted
create table if not exists config_attr_origin (
	attr_id varchar(40) primary key,
	data_id varchar(40),
	column_type varchar(50),
	col_length integer default 0,
	col_scale integer default 0,
	change_flag char(1),
	format_flag char(1),
	admin_id varchar(40),
	admin_time varchar(25)
);

-- data sets shared with users
create table if not exists config_data_share (
	data_id varchar(40) not null,
	user_id varchar(40) not null,
	admin_id varchar(40),
	admin_time varchar(25),
	primary key (data_id, user_id)
);
create index if not exists idx_config_data_share_user on config_data_share (user_id);

-- data set type 7: view over directly connected tables of one database
create table if not exists config_table_view (
	view_id varchar(40) primary key,
	view_name varchar(200),
	view_desc varchar(500),
	db_id varchar(40),
	classify_id varchar(40),
	hit_count integer default 0,
	del_flag char(1) default '0',
	company_id varchar(40),
	create_id varchar(40),
	create_time varchar(25),
	admin_id varchar(40),
	admin_time varchar(25)
);

-- tables of a view, in join order
create table if not exists config_view_table (
	view_id varchar(40) not null,
	data_id varchar(40) not null,
	order_id integer default 0,
	primary key (view_id, data_id)
);

-- attributes a view shows
create table if not exists config_view_attr (
	view_id varchar(40) not null,
	attr_id varchar(40) not null,
	data_id varchar(40),
	order_id integer default 0,
	primary key (view_id, attr_id)
);

-- fields the tables of a view are joined on
create table if not exists config_view_join (
	view_id varchar(40) not null,
	attr_field_id varchar(100) not null,
	order_id integer default 0,
	primary key (view_id, attr_field_id)
);

-- data set type 3: data link joining data sets, run_state 0 new, 2 running, 9 done
create table if not exists config_data_link (
	data_id varchar(40) primary key,
	data_name varchar(200),
	company_id varchar(40),
	where_relation varchar(2000),
	run_state varchar(10) default '0',
	record_num integer default 0,
	hit_count integer default 0,
	last_update_time varchar(25),
	del_flag char(1) default '0',
	create_id varchar(40),
	create_time varchar(25),
	admin_id varchar(40),
	admin_time varchar(25)
);

-- data sets a link joins
create table if not exists config_link_node (
	data_id varchar(40) not null,
	node_data_id varchar(40) not null,
	node_data_name varchar(200),
	is_master char(1),
	primary key (data_id, node_data_id)
);

-- join conditions of a link, in the order given
create table if not exists config_link_relation (
	relation_no bigserial primary key,
	data_id varchar(40) not null,
	left_data_id varchar(40),
	left_attr_id varchar(40),
	left_attr_type varchar(10),
	right_data_id varchar(40),
	right_attr_id varchar(40),
	right_attr_type varchar(10)
);
create index if not exists idx_config_link_relation_data on config_link_relation (data_id);

-- attributes a link selects, in the order given
create table if not exists config_link_select (
	select_no bigserial primary key,
	data_id varchar(40) not null,
	attr_id varchar(40),
	dim_id varchar(40)
);
create index if not exists idx_config_link_select_data on config_link_select (data_id);

-- filters of a link, in the order given
create table if not exists config_link_where (
	where_no bigserial primary key,
	data_id varchar(40) not null,
	attr_id varchar(40),
	where_value varchar(200)
);
create index if not exists idx_config_link_where_data on config_link_where (data_id);

-- data categories
create table if not exists config_classify (
	classify_id varchar(40) primary key,
	classify_name varchar(200),
	pro_id varchar(40),
	company_id varchar(40),
	order_id integer default 0
);

-- DACP parameters, e.g. param_id CITY: key in the table name, value in the data name
create table if not exists config_dacp_param (
	param_id varchar(40) not null,
	param_key varchar(100) not null,
	param_value varchar(200),
	order_id integer default 0,
	primary key (param_id, param_key)
);

-- areas: province, city, county
create table if not exists sys_area (
	area_code varchar(20) primary key,
	province varchar(100),
	city varchar(100),
	county varchar(100)
);

-- metric calibres
create table if not exists config_attr_caliber (
	caliber_id varchar(40) primary key,
	caliber_name varchar(200),
	caliber_desc varchar(1000),
	pro_id varchar(40),
	admin_id varchar(40),
	admin_time varchar(25)
);

-- company-level settings
create table if not exists sys_global (
	company_id varchar(40) primary key,
	admin_id varchar(40),
	admin_time varchar(25)
);
alter table config_attr alter column diy_relation type text;

-- ---------------------------------------------------------------- view-side
-- view-side: dimensions, user data rights, attribute groups, navigation (DimMapper, AuthorityMapper,
-- GroupMapper, NaviMapper) and the report side (DataViewMapper, AttrCustomMapper's rules, OpenApiMapper).
-- Reads user_info (user-side) for company and creator names. Not here: report_cache, report_img,
-- report_visit_log (report-layer), data-set tables such as config_attr (data-side).
-- Dimension values live in each company's storage database, table <schema>.dim_<companyId>, which
-- DimModule creates itself (dim_id, code_value, label_value, order_value, parent_code_value, create_time).
-- Times are 'yyyy-MM-dd HH:mm:ss' strings.

-- public dimensions; create_type '1' typed in, '2' from a data set (data_id + attrs), '3' from SQL
-- on a registered database (db_id + dim_sql); company_id is the creator's company
create table if not exists dim_info (
	dim_id varchar(64) not null primary key,
	dim_name varchar(200),
	dim_desc varchar(500),
	parent_dim_id varchar(64),
	create_type char(1),
	data_id varchar(64),
	import_type varchar(2),
	last_update_time varchar(25),
	dim_code_attr varchar(64),
	dim_label_attr varchar(64),
	parent_code_attr varchar(64),
	dim_order_attr varchar(64),
	db_id varchar(64),
	dim_sql text,
	company_id varchar(32),
	pro_id varchar(64),
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists dim_info_company_id on dim_info (company_id);

-- row-level data rights: the dimension values a user may see (none = no restriction)
create table if not exists user_dim_authority (
	user_id varchar(32) not null,
	dim_id varchar(64) not null,
	dim_value_code varchar(100) not null,
	company_id varchar(32),
	admin_id varchar(32),
	admin_time varchar(25),
	primary key (user_id, dim_id, dim_value_code)
);
create index if not exists user_dim_authority_dim_id on user_dim_authority (dim_id);

-- attribute groups (tree): roots have parent_group_id NULL and group_level 1
create table if not exists group_config (
	group_id varchar(64) not null primary key,
	group_name varchar(200),
	group_desc varchar(500),
	parent_group_id varchar(64),
	group_level integer not null default 1,
	pro_id varchar(64),
	company_id varchar(32),
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists group_config_company_id on group_config (company_id);
create index if not exists group_config_parent on group_config (parent_group_id);

-- navigation, three levels: navi_code = level-1 id(6) + level-2 id(6) + own id(6); level 1 has
-- parent_navi_id NULL. A report filed under level 3 uses its report id as navi_id.
create table if not exists navi_config (
	navi_id varchar(64) not null primary key,
	navi_name varchar(200),
	navi_desc varchar(500),
	navi_level integer not null default 1,
	parent_navi_id varchar(64),
	navi_code varchar(32),
	company_id varchar(32),
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists navi_config_company_code on navi_config (company_id, navi_code);
create index if not exists navi_config_parent on navi_config (parent_navi_id);

-- reports (dashboards); resport_config is the editor JSON (the bean's spelling); del_flag '1' deleted
create table if not exists report_info (
	report_id varchar(64) not null primary key,
	report_name varchar(200),
	report_desc varchar(1000),
	resport_config text,
	app_type varchar(2),
	data_id varchar(64),
	expire_date varchar(25),
	del_flag char(1) not null default '0',
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists report_info_create_id on report_info (create_id);

create table if not exists report_label (
	label_id varchar(64) not null primary key,
	label_name varchar(200),
	label_desc varchar(500),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists report_label_admin_id on report_label (admin_id);

create table if not exists report_label_rel (
	report_id varchar(64) not null,
	label_id varchar(64) not null,
	primary key (report_id, label_id)
);
create index if not exists report_label_rel_label_id on report_label_rel (label_id);

-- data sets a report uses
create table if not exists report_data (
	report_id varchar(64) not null,
	data_id varchar(64) not null,
	primary key (report_id, data_id)
);
create index if not exists report_data_data_id on report_data (data_id);

-- dashboard path menus and the URLs under each menu, both in order_id order
create table if not exists report_menu (
	menu_id varchar(64) not null primary key,
	report_id varchar(64) not null,
	menu_name varchar(200),
	order_id integer not null default 0,
	alignment varchar(20)
);
create index if not exists report_menu_report_id on report_menu (report_id);

create table if not exists report_url (
	menu_id varchar(64) not null,
	order_id integer not null,
	report_id varchar(64) not null,
	url_config text,
	primary key (menu_id, order_id)
);
create index if not exists report_url_report_id on report_url (report_id);

create table if not exists report_download_log (
	log_id varchar(64) not null primary key,
	report_id varchar(64) not null,
	ip_address varchar(64),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists report_download_log_report_id on report_download_log (report_id);

create table if not exists report_email_log (
	log_id varchar(64) not null primary key,
	report_id varchar(64) not null,
	push_email text,
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists report_email_log_report_id on report_email_log (report_id);

-- report style templates: header, and the template configuration body under the same id
create table if not exists report_tpl (
	tpl_id varchar(64) not null primary key,
	tpl_name varchar(200),
	used_num integer not null default 0,
	company_id varchar(32),
	del_flag char(1) not null default '0',
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists report_tpl_company_id on report_tpl (company_id);

create table if not exists report_tpl_config (
	tpl_id varchar(64) not null primary key,
	tpl_config text
);

-- value levels (bands) of an attribute; level_rule is JSON {"rule":[...]}
create table if not exists attr_level (
	level_id varchar(64) not null primary key,
	attr_id varchar(64),
	data_id varchar(64),
	level_name varchar(200),
	level_rule text,
	del_flag char(1) not null default '0',
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists attr_level_attr_id on attr_level (attr_id);

-- rules of custom attributes (format "<rule>,<source attr id>", personal CASE WHEN SQL, report expression)
create table if not exists attr_rule (
	attr_id varchar(64) not null primary key,
	data_id varchar(64),
	attr_rule text
);
create index if not exists attr_rule_data_id on attr_rule (data_id);

-- open API subscriptions: base info, request parameters, result columns
create table if not exists api_base_info (
	service_api_id varchar(64) not null primary key,
	api_name varchar(200),
	api_code varchar(100),
	api_url varchar(500),
	client_id varchar(100),
	pass_word varchar(200),
	sys_id varchar(100),
	req_system varchar(100),
	is_des char(1),
	access_key varchar(200),
	admin_id varchar(32),
	admin_time varchar(25)
);

create table if not exists api_param_info (
	api_id varchar(64) not null,
	param_code varchar(100) not null,
	param_name varchar(200),
	param_type varchar(50),
	param_rule_type char(1),
	param_rule_data text,
	is_des char(1),
	primary key (api_id, param_code)
);

create table if not exists api_result_info (
	api_id varchar(64) not null,
	result_code varchar(100) not null,
	result_name varchar(200),
	result_type varchar(64),
	result_length integer,
	primary key (api_id, result_code)
);

-- data set type 4: an open API subscribed as a table in the storage database; import_state
-- 0 new (the importer fills data_table), 9 imported; del_flag '1' cancelled
create table if not exists api_table (
	data_id varchar(64) not null primary key,
	service_api_id varchar(64),
	data_table varchar(200),
	update_period char(1),
	next_update_time varchar(25),
	data_num integer default 0,
	record_num integer default 0,
	table_desc varchar(500),
	import_state char(1) default '0',
	storage_db_id varchar(40),
	storage_type char(1),
	classify_id varchar(40),
	last_update_time varchar(25),
	hit_count integer not null default 0,
	del_flag char(1) not null default '0',
	create_id varchar(32),
	create_time varchar(25),
	admin_id varchar(32),
	admin_time varchar(25)
);
create index if not exists api_table_service_api_id on api_table (service_api_id);

-- ---------------------------------------------------------------- util-db
-- util-db: UniqueCodeUtil sequences (UniqueCodeMapper), MsgUtil (MsgUtilMapper), ManageDBUtil (ManageDBMapper)

-- UniqueCodeUtil: one sequence per id kind; maxvalue keeps the ids fixed-width
create sequence if not exists seq_data_id start with 1 maxvalue 999999999 no cycle;      -- D + 9 digits
create sequence if not exists seq_attr_id start with 1 maxvalue 999999999 no cycle;      -- A + 9 digits
create sequence if not exists seq_user_id start with 1 maxvalue 99999999 no cycle;       -- U + 8 digits
create sequence if not exists seq_group_id start with 1 maxvalue 999999999 no cycle;     -- G + 9 digits
create sequence if not exists seq_navi_id start with 1 maxvalue 60466175 no cycle;       -- V + 5 base-36 chars (6 chars)
create sequence if not exists seq_dep_id start with 1 maxvalue 99999999 no cycle;        -- DP + 8 digits
create sequence if not exists seq_dim_id start with 1 maxvalue 999999999 no cycle;       -- DIM + 9 digits
create sequence if not exists seq_db_id start with 1 maxvalue 99999999 no cycle;         -- DB + 8 digits
create sequence if not exists seq_recharge_id start with 1 maxvalue 9999999999 no cycle; -- RC + 10 digits





-- ---------------------------------------------------------------- db-redis
-- db-redis: company storage database registry (StorageDBUtil / StorageDBMapper;
-- LoginMapper.queryCompanyStorage reads the same row)
create table if not exists company_storage_db (
	company_id varchar(40) not null primary key,
	db_id varchar(40) not null,
	db_name varchar(100) not null,
	db_type varchar(20) not null,
	db_driver varchar(200),
	db_url varchar(500) not null,
	db_user varchar(100),
	db_password varchar(200),
	db_schema varchar(100) not null,
	create_id varchar(40),
	create_time varchar(25)
);
create unique index if not exists company_storage_db_db_id on company_storage_db (db_id);

-- ---------------------------------------------------------------- report-layer
-- report-layer: report cache definitions, report thumbnails, report visit log (PostgreSQL)
-- Reads report_info (report_id, report_name, report_desc, create_id, expire_date, del_flag) and
-- user_info (user_id, company_id, del_flag), which other parts define.

-- Per-widget report cache definition, written by ReportCache.saveReportCache.
-- report_table_name is the cache table <storage schema>.<report_table_name> in the company store;
-- an outside program builds it from the definition (data_id, chart_type, json_object_attr) and sets
-- cache_state '0' (to build) -> '1' (built). DataViewMapper.selectReportTableNameById should return
-- the name only when cache_state = '1':
--   SELECT report_table_name FROM report_cache WHERE container_id = #{containerId}
--     AND cache_state = '1' ORDER BY admin_time DESC LIMIT 1
create table if not exists report_cache (
	report_id varchar(64) not null,
	container_id varchar(100) not null,
	data_id varchar(64),
	chart_type varchar(100),
	json_object_attr text,
	report_table_name varchar(128),
	cache_state char(1) not null default '0',
	admin_time varchar(25),
	primary key (report_id, container_id)
);
create index if not exists idx_report_cache_container on report_cache (container_id);

-- Report thumbnail (base64 data URL), written by AnalysisModule.saveImg, read by AnalysisMapper.queryImg.
create table if not exists report_img (
	report_id varchar(64) not null primary key,
	thumb_url text,
	admin_time varchar(25)
);

-- Report visits, written by AnalysisModule.recordVisit.
create table if not exists report_visit_log (
	log_id varchar(64) not null primary key,
	report_id varchar(64) not null,
	user_id varchar(32),
	ip_address varchar(64),
	visit_time varchar(25)
);
create index if not exists idx_report_visit_log_report on report_visit_log (report_id);

-- ---------------------------------------------------------------- clients
-- SMS outbox (org.bi.util.SendSms, mapper SmsMapper.insertSms): one row per message;
-- an SMS gateway (outside this program) picks up send_state '0' rows, sends them and sets the state.
create table if not exists sms_outbox (
	sms_id      bigserial primary key,
	mobile_num  varchar(32)   not null,
	sms_content varchar(1000) not null,
	send_state  char(1)       not null default '0',  -- 0 待发送 1 已发送 2 发送失败
	create_time timestamp(0)  not null default localtimestamp(0),
	send_time   timestamp(0)
);
create index if not exists idx_sms_outbox_state on sms_outbox (send_state, create_time);
