-- The tables of one device, in their plainest form: only the columns the code uses.
-- bin/mkdb loads this into each device's database, then etc/network.sql.

CREATE TABLE Dcdevice (
  ID VARCHAR(64) PRIMARY KEY, PARENT VARCHAR(64), DBONLY TINYINT NOT NULL DEFAULT 0, NOOBJECTTABLE TINYINT NOT NULL DEFAULT 0,
  MULTICLUSTERS TINYINT NOT NULL DEFAULT 0, MAINVERSION INT NOT NULL DEFAULT 8, SCHEME VARCHAR(8) NOT NULL DEFAULT 'http',
  HOST VARCHAR(255) NOT NULL, PORT INT NOT NULL, CALLERADDR VARCHAR(64), SERVES VARCHAR(64), SELF TINYINT NOT NULL DEFAULT 0);

-- one row per field and table holding it (a field of several tables has the same column in each)
CREATE TABLE Dcfields (
  COLID VARCHAR(8) NOT NULL, TBL VARCHAR(64) NOT NULL, DBNAME VARCHAR(64), TYPECLASS VARCHAR(128), DICOMTAG VARCHAR(16) NOT NULL DEFAULT '',
  MODFLAG VARCHAR(8) NOT NULL DEFAULT '', PRIMARY KEY (COLID, TBL));

CREATE TABLE Dcstudy (
  STYIUID VARCHAR(64) PRIMARY KEY, MINSOPIUID VARCHAR(64), Dcstudy_D VARCHAR(3) NOT NULL DEFAULT 'no', OHUB VARCHAR(64),
  STAT INT NOT NULL DEFAULT 0, OSTATE VARCHAR(16), LOCKID VARCHAR(64), LOCKOWNER VARCHAR(64), LOCKTIME DATETIME,
  PANM VARCHAR(255), PAID VARCHAR(64), STDATE VARCHAR(8));

CREATE TABLE Dcobject (
  STYIUID VARCHAR(64) NOT NULL, SOPIUID VARCHAR(64) NOT NULL, SERIUID VARCHAR(64), SOPCLUID VARCHAR(64), FNAME VARCHAR(255),
  IROWS INT NOT NULL DEFAULT 0, ICOLUMNS INT NOT NULL DEFAULT 0, NOOFFRAMES INT NOT NULL DEFAULT 0, IMNUMBER INT NOT NULL DEFAULT 0,
  PBACQDATE VARCHAR(8), PBACQTIME VARCHAR(16),
  PRIMARY KEY (STYIUID, SOPIUID));

CREATE TABLE Dcstudyattr (
  STYIUID VARCHAR(64) NOT NULL, ANAME VARCHAR(80) NOT NULL, AVALUE VARCHAR(255), PRIMARY KEY (STYIUID, ANAME));

CREATE TABLE Dclog (
  LOGID INT AUTO_INCREMENT PRIMARY KEY, LOGTIME DATETIME NOT NULL, DEVICE VARCHAR(64), USERID VARCHAR(64), STYIUID VARCHAR(64),
  ACTION VARCHAR(32), DETAILS TEXT);

CREATE TABLE Dcaccess (
  ID VARCHAR(64) PRIMARY KEY, USERNAME VARCHAR(255), AGROUP VARCHAR(64), PASSWORD VARCHAR(128));

-- the studies held in archives (RSRC: the archive), with the study fields that find them
CREATE TABLE Dcarchive (
  STYIUID VARCHAR(64) NOT NULL, RSRC VARCHAR(255) NOT NULL, PANM VARCHAR(255), PAID VARCHAR(64), STDATE VARCHAR(8),
  PRIMARY KEY (STYIUID, RSRC));

-- the task daemon's queue as Taskd.writeInfo writes it on request: one row per task, job or subjob (the values of a
-- job or subjob row are those of its tasks, joined by "; "; SNO is then the number of its tasks)
CREATE TABLE Dctask (
  TSKFILE TEXT, QUEUE TEXT, SNO TEXT, RELPRI INT, STYIUID TEXT, QDATE DATE, QTIME TIME, JOBID TEXT, SUBJOBID TEXT);
CREATE TABLE Dcjob LIKE Dctask;
CREATE TABLE Dcsubjob LIKE Dctask;
INSERT INTO Dcfields (COLID, TBL, DBNAME, TYPECLASS) VALUES
  ('TSKF', 'Dctask', 'TSKFILE', 'mellevex.types.string.IMTypeLO'),
  ('1QUE', 'Dctask', 'QUEUE', 'mellevex.types.enumeration.IMTypequ'),
  ('1SNO', 'Dctask', 'SNO', 'mellevex.types.string.IMTypeLO'),
  ('1RPR', 'Dctask', 'RELPRI', 'mellevex.types.number.IMTypeNM'),
  ('1PST', 'Dctask', 'STYIUID', 'mellevex.types.string.IMTypeUI'),
  ('1DAT', 'Dctask', 'QDATE,QTIME', 'mellevex.types.date.IMTypeDA_TM'),
  ('1JOB', 'Dctask', 'JOBID', 'mellevex.types.string.IMTypeLO'),
  ('1SJB', 'Dctask', 'SUBJOBID', 'mellevex.types.string.IMTypeLO');

CREATE TABLE Dcgenerated (
  GNI VARCHAR(64) PRIMARY KEY, GNV INT NOT NULL DEFAULT 0);

INSERT INTO Dcfields (COLID, TBL, DBNAME, TYPECLASS, DICOMTAG, MODFLAG) VALUES
  ('SYUI', 'Dcstudy', 'STYIUID', 'mellevex.types.string.IMTypeUI', '0020,000D', 'R'),
  ('PANM', 'Dcstudy', 'PANM', 'mellevex.types.string.IMTypePN', '0010,0010', ''),
  ('PAID', 'Dcstudy', 'PAID', 'mellevex.types.string.IMTypeLO', '0010,0020', ''),
  ('STAT', 'Dcstudy', 'STAT', 'mellevex.types.number.IMTypeNM', '', ''),
  ('OHUB', 'Dcstudy', 'OHUB', 'mellevex.types.string.IMTypeLO', '', 'R'),
  ('DATE', 'Dcstudy', 'STDATE', 'mellevex.types.date.IMTypeDA', '0008,0020', ''),
  ('SYUI', 'Dcarchive', 'STYIUID', 'mellevex.types.string.IMTypeUI', '0020,000D', 'R'),
  ('PANM', 'Dcarchive', 'PANM', 'mellevex.types.string.IMTypePN', '0010,0010', ''),
  ('PAID', 'Dcarchive', 'PAID', 'mellevex.types.string.IMTypeLO', '0010,0020', ''),
  ('DATE', 'Dcarchive', 'STDATE', 'mellevex.types.date.IMTypeDA', '0008,0020', ''),
  ('RSRC', 'Dcarchive', 'RSRC', 'mellevex.types.string.IMTypeLO', '', 'R'),
  ('0GNI', 'Dcgenerated', 'GNI', 'mellevex.types.string.IMTypeLO', '', ''),
  ('0GNV', 'Dcgenerated', 'GNV', 'mellevex.types.number.IMTypeNM', '', '');

CREATE TABLE Dcgroups (
  ID VARCHAR(64) PRIMARY KEY);
