-- Accounts of the report snapshot that belong to no standard endpoint type (Derby).

CREATE TABLE IMRNONSTANDARDACCTS (
    imr_snapshot_id INTEGER NOT NULL,
    imr_endpoint    VARCHAR(255),
    imr_account     VARCHAR(255),
    imr_user_dn     VARCHAR(1024)
);
