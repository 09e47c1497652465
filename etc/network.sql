-- The shipped network: one row per device, the same in every device's database; bin/mkdb marks the own row as SELF
-- and sets each PORT from the device's env file. ARCH is a DICOM Q/R node (SCHEME dicom), outside the tree of devices.
INSERT INTO Dcdevice (ID, PARENT, DBONLY, NOOBJECTTABLE, MULTICLUSTERS, MAINVERSION, SCHEME, HOST, PORT, CALLERADDR, SERVES, SELF) VALUES
  ('cwl', NULL, 1, 0, 0, 8, 'http', '127.0.0.1', 18010, '127.0.0.1', NULL, 0),
  ('hub1', 'cwl', 0, 0, 0, 7, 'http', '127.0.0.1', 18020, '127.0.0.1', NULL, 0),
  ('hub2', 'cwl', 0, 0, 0, 7, 'http', '127.0.0.1', 18030, '127.0.0.1', NULL, 0),
  ('mcs', NULL, 0, 0, 0, 8, 'http', '127.0.0.1', 18040, '127.0.0.1', 'hub1', 0),
  ('ARCH', NULL, 0, 0, 0, 8, 'dicom', '127.0.0.1', 18050, NULL, NULL, 0);
