-- Sample 1C:Enterprise 7.7 base for the SQL Server stand-in (stubs/): the tables of the
-- configuration in 1Cv7.MD and a few rows. Loaded by SqlServerStub at start.

create table _1ssystem (curdate datetime, curtime int, eventidta char(9), dbsign char(3),
  dbsetuuid char(36), snapshper char(1), accdate datetime);
insert into _1ssystem values ('2020-01-31', 0, '     0   ', '   ', '6F9619FF-8B86-D011-B42D-00C04FC964FF', 'Q', '2020-01-01');

create table _1susers (usrscnt int, netchgcn int);
insert into _1susers values (1, 1);

create table _1suidctl (typeid int, maxid char(9));
insert into _1suidctl values (0, '     9   ');
insert into _1suidctl values (11, '     2   ');
insert into _1suidctl values (12, '     5   ');
insert into _1suidctl values (13, '     6   ');
insert into _1suidctl values (14, '     9   ');

create table _1sdnlock (dnprefix char(18), docno char(10));

create table _1sconst (row_id int identity primary key, objid char(9), id int, date datetime,
  value char(23), docid char(9), time int, actno int, lineno_ smallint, tvalue char(3));
insert into _1sconst (objid, id, date, value, docid, time, actno, lineno_, tvalue) values
  ('     0   ', 90, '1753-01-01', 'ООО Пример', '     0   ', 0, 0, 0, '   '),
  ('     0   ', 91, '2019-01-01', '18', '     0   ', 0, 0, 0, '   '),
  ('     0   ', 91, '2020-01-01', '20', '     0   ', 0, 0, 0, '   '),
  ('     4   ', 122, '2020-01-01', '100.00', '     0   ', 0, 0, 0, '   '),
  ('     4   ', 122, '2020-06-01', '120.00', '     0   ', 0, 0, 0, '   '),
  ('     9   ', 141, '2020-01-01', '1.0000', '     0   ', 0, 0, 0, '   '),
  ('     9   ', 142, '2020-01-01', '1', '     0   ', 0, 0, 0, '   ');

-- Справочник.Контрагенты
create table sc11 (row_id int identity primary key, id char(9), code char(5), descr char(25),
  ismark tinyint, verstamp int, sp111 char(12));
insert into sc11 (id, code, descr, ismark, verstamp, sp111) values
  ('     1   ', '00001', 'ООО Ромашка', 0, 0, '7701000001'),
  ('     2   ', '00002', 'ИП Петров', 0, 0, '7701000002');

-- Справочник.Товары, two levels
create table sc12 (row_id int identity primary key, id char(9), parentid char(9), code char(5),
  descr char(25), isfolder tinyint, ismark tinyint, verstamp int, sp121 char(10), sp123 numeric(10,3),
  sp124 char(9), sp125 char(9), sp126 datetime);
insert into sc12 (id, parentid, code, descr, isfolder, ismark, verstamp, sp121, sp123, sp124, sp125, sp126) values
  ('     3   ', '     0   ', '00001', 'Продукты', 1, 0, 0, '', 0, '     0   ', '     0   ', '1753-01-01'),
  ('     4   ', '     3   ', '00002', 'Сахар', 2, 0, 0, 'САХ-1', 1.000, '     1   ', '    5L   ', '2020-01-10'),
  ('     5   ', '     3   ', '00003', 'Доставка', 2, 0, 0, 'ДОС-1', 0.000, '     2   ', '    5M   ', '2020-01-12');

-- Справочник.Договоры, subordinate to Контрагенты
create table sc13 (row_id int identity primary key, id char(9), parentext char(9), code char(5),
  descr char(25), ismark tinyint, verstamp int, sp131 datetime);
insert into sc13 (id, parentext, code, descr, ismark, verstamp, sp131) values
  ('     6   ', '     1   ', '00001', 'Договор поставки', 0, 0, '2020-12-31');

-- Справочник.Валюты
create table sc14 (row_id int identity primary key, id char(9), code char(3), descr char(10),
  ismark tinyint, verstamp int);
insert into sc14 (id, code, descr, ismark, verstamp) values ('     9   ', '643', 'руб.', 0, 0);

-- documents: journal, headers, rows
create table _1sjourn (row_id int identity primary key, idjournal int, iddoc char(9), iddocdef int,
  appcode tinyint, date_time_iddoc char(23), dnprefix char(18), docno char(10), closed tinyint,
  ismark tinyint, actcnt int, verstamp int, rf50 tinyint, ds60 tinyint, sp40 char(20));
insert into _1sjourn (idjournal, iddoc, iddocdef, appcode, date_time_iddoc, dnprefix, docno, closed, ismark, actcnt, verstamp, rf50, ds60, sp40) values
  (0, '     7   ', 30, 21, '202001155YC1S0     7   ', '        30        ', '0000000001', 5, 0, 0, 0, 1, 1, 'Иванов'),
  (0, '     8   ', 35, 4, '202001207579C0     8   ', '        35        ', '0000000001', 5, 0, 0, 0, 0, 0, 'Иванов'),
  (0, '     9   ', 30, 5, '202001206JRNK0     9   ', '        30        ', '0000000002', 4, 0, 0, 0, 0, 1, 'Петров');

-- Документ.Накладная
create table dh30 (iddoc char(9), sp301 char(9), sp302 numeric(15,2), sp303 char(23), tsp303 char(3), sp41 char(30),
  sp312 numeric(10,3), sp313 numeric(15,2));
insert into dh30 values ('     7   ', '     1   ', 150.00, 'SПО СЧЕТУ 5            ', '   ', 'Срочно', 3.000, 150.00),
  ('     9   ', '     2   ', 0.00, 'B1   B     0           ', '0  ', '', 0, 0);
create table dt30 (iddoc char(9), lineno_ smallint, sp311 char(9), sp312 numeric(10,3), sp313 numeric(15,2));
insert into dt30 values ('     7   ', 1, '     4   ', 2.000, 100.00), ('     7   ', 2, '     5   ', 1.000, 50.00);

-- Документ.Операция
create table dh35 (iddoc char(9), sp41 char(30));
insert into dh35 values ('     8   ', '');

-- Регистр.ОстаткиТоваров
create table ra50 (iddoc char(9), lineno_ smallint, actno int, debkred tinyint, sp501 char(9),
  sp502 numeric(10,3), sp503 numeric(10,2));
insert into ra50 values ('     7   ', 1, 1, 0, '     4   ', 2.000, 50.00);

-- Последовательность.Основная
create table _1sstream (row_id int identity primary key, id int, date_time_docid char(23));

-- document links of selection columns
create table _1scrdoc (row_id int identity primary key, mdid int, parentval char(23),
  child_date_time_iddoc char(23), childid char(9), flags tinyint);

-- accounting: the plan of accounts, operations, entries
create table _1saccs (row_id int identity primary key, id char(9), planid int, schkod varchar(10),
  descr char(40), ismark tinyint, isfolder tinyint, acctive tinyint, schv tinyint, schkol tinyint,
  schsingle tinyint, sc0 int, osc0 tinyint, sc1 int, osc1 tinyint);
insert into _1saccs (id, planid, schkod, descr, ismark, isfolder, acctive, schv, schkol, schsingle, sc0, osc0, sc1, osc1) values
  ('    M9   ', 80, '41.', 'Товары', 0, 2, 1, 0, 1, 1, 70, 0, 0, 0),
  ('    MA   ', 80, '60.', 'Расчеты с поставщиками', 0, 2, 3, 0, 0, 1, 71, 0, 0, 0),
  ('    MB   ', 80, '51.', 'Расчетный счет', 0, 2, 1, 0, 0, 1, 0, 0, 0, 0);

create table _1soper (row_id int identity primary key, docid char(9), date_time_docid char(23),
  active char(1), descr char(50), sum_ numeric(15,2), sp86 char(20));
insert into _1soper (docid, date_time_docid, active, descr, sum_, sp86) values
  ('     7   ', '202001155YC1S0     7   ', ' ', 'Поступление товаров', 150.00, 'Иванов');

create table _1sentry (row_id int identity primary key, docid char(9), number int, corno int,
  date_time_docid char(23), accdtid char(9), accktid char(9), sum_ numeric(15,2), currid char(9),
  cursum numeric(15,2), amount numeric(15,3), provkind char(1), active char(1), dtflags tinyint,
  ktflags tinyint, doclineno int, sp85 char(20),
  dtsc0 char(9), vdtsc0 int, odtsc0 tinyint, ktsc0 char(9), vktsc0 int, oktsc0 tinyint,
  dtsc1 char(9), vdtsc1 int, odtsc1 tinyint, ktsc1 char(9), vktsc1 int, oktsc1 tinyint);
insert into _1sentry (docid, number, corno, date_time_docid, accdtid, accktid, sum_, currid, cursum, amount, provkind, active, dtflags, ktflags, doclineno, sp85,
  dtsc0, vdtsc0, odtsc0, ktsc0, vktsc0, oktsc0, dtsc1, vdtsc1, odtsc1, ktsc1, vktsc1, oktsc1) values
  ('     7   ', 1, 1, '202001155YC1S0     7   ', '    M9   ', '    MA   ', 150.00, '     9   ', 0, 3.000, ' ', ' ', 0, 0, 1, 'Приход',
   '     4   ', 70, 0, '     1   ', 71, 0, '     0   ', 0, 0, '     0   ', 0, 0);

create table _1saccsel (row_id int identity primary key, docid char(9), accid char(9));
create table _1ssbsel (row_id int identity primary key, docid char(9), sbkind int, value char(9));
