-- Drops the tables of ims_derby_report.sql and ims_non_standard_accounts.sql; run with errors ignored.
DROP TABLE IMREPORT_VERSION;
DROP TABLE IMREPORT6;
DROP TABLE IMRPTSNAPSHOTS12;
DROP TABLE IMRPOLICYXPRESS125;
DROP TABLE IMRNONSTANDARDACCTS;
