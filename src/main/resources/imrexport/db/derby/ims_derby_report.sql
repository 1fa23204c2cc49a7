-- Report snapshot schema for Derby, run by SetupDatabase for alias_report_ds (jdbc/reportsnapshot).
-- SetupDatabase tells the schema by IMREPORT6, IMRPTSNAPSHOTS12 and IMRPOLICYXPRESS125, and reads
-- its version from IMREPORT_VERSION.

CREATE TABLE IMREPORT_VERSION (
    IMR_KEY   VARCHAR(64) NOT NULL,
    IMR_VALUE VARCHAR(64)
);

INSERT INTO IMREPORT_VERSION (IMR_KEY, IMR_VALUE) VALUES ('version', '14.1.0.0.0');

CREATE TABLE IMREPORT6 (
    imr_report_id   INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    imr_envname     VARCHAR(255),
    imr_name        VARCHAR(255),
    imr_description VARCHAR(2000),
    imr_created_on  TIMESTAMP
);

CREATE TABLE IMRPTSNAPSHOTS12 (
    imr_snapshot_id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    imr_report_id   INTEGER,
    imr_name        VARCHAR(255),
    imr_status      VARCHAR(64),
    imr_created_on  TIMESTAMP
);

CREATE TABLE IMRPOLICYXPRESS125 (
    imr_snapshot_id INTEGER NOT NULL,
    imr_policy_name VARCHAR(255),
    imr_policy_type VARCHAR(64)
);
