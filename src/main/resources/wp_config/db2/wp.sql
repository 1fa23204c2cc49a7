-- Workflow (alias_wp_ds) tables that the server's own SQL reads and writes on Derby:
-- SetupDatabase seeds WP_INI and WP_DATABASE and reads the schema version from WP_INI;
-- WorkPointScriptsImportPlugin imports the process definitions while WP_ACT has no activity.
CREATE TABLE WP_INI (
    SECTION_NAME VARCHAR(64) NOT NULL,
    KEY_NAME     VARCHAR(64) NOT NULL,
    KEY_VALUE    VARCHAR(255),
    ROW_VERSION  INTEGER,
    LU_ID        VARCHAR(64),
    LU_DATE      TIMESTAMP
);

CREATE TABLE WP_DATABASE (
    WP_DB       VARCHAR(64) NOT NULL,
    NAME        VARCHAR(255),
    ROW_VERSION INTEGER,
    LU_ID       VARCHAR(64),
    LU_DATE     TIMESTAMP
);

CREATE TABLE WP_ACT (
    ACT_ID  INTEGER NOT NULL,
    PROC_ID INTEGER NOT NULL,
    NAME    VARCHAR(255)
);
