-- Audit schema for Derby, run by SetupDatabase for alias_audit_ds.
-- The insertImsAudit...125 procedures that AuditDBWriter calls are installed by
-- JDBCSchema.installDerbyStoredProc; they fill the tables below and return the new id.

CREATE TABLE IMSAUDIT_VERSION (
    IMR_KEY   VARCHAR(64) NOT NULL,
    IMR_VALUE VARCHAR(64)
);

INSERT INTO IMSAUDIT_VERSION (IMR_KEY, IMR_VALUE) VALUES ('version', '14.2.0.0.0');

CREATE TABLE imsAuditTaskSession12 (
    id                 INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    parent_tasksession VARCHAR(100),
    parent_event_id    VARCHAR(100),
    tasksession_oid    VARCHAR(100),
    admin_dn           VARCHAR(1024),
    admin_name         VARCHAR(255),
    task_name          VARCHAR(512),
    task_tag           VARCHAR(255),
    task_description   VARCHAR(2000),
    task_priority      INTEGER,
    task_state         VARCHAR(64),
    envname            VARCHAR(255),
    env_oid            VARCHAR(255),
    audit_time         TIMESTAMP
);

CREATE TABLE imsAuditEvent12 (
    id                INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    tasksession_oid   VARCHAR(100),
    parent_event_id   VARCHAR(100),
    event_id          VARCHAR(100),
    admin_dn          VARCHAR(1024),
    admin_name        VARCHAR(255),
    event_name        VARCHAR(512),
    event_description VARCHAR(2000),
    event_state       VARCHAR(64),
    envname           VARCHAR(255),
    env_oid           VARCHAR(255),
    tasksession_id    INTEGER,
    audit_time        TIMESTAMP,
    subject_username  VARCHAR(255)
);

CREATE TABLE imsAuditEventObject12 (
    id          INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    event_id    INTEGER,
    object_type VARCHAR(128),
    object_name VARCHAR(1024),
    audit_time  TIMESTAMP
);

CREATE TABLE imsAuditObjectAttributes12 (
    parent_object_id   INTEGER,
    display_name       VARCHAR(255),
    attribute_name     VARCHAR(255),
    attribute_oldvalue VARCHAR(4000),
    attribute_newvalue VARCHAR(4000),
    audit_time         TIMESTAMP
);

CREATE TABLE imsAuditObjectRelationship12 (
    parent_event_id INTEGER,
    object_type     VARCHAR(128),
    object_dn       VARCHAR(1024),
    object_name     VARCHAR(1024),
    container_type  VARCHAR(128),
    container_dn    VARCHAR(1024),
    container_name  VARCHAR(1024),
    operation       VARCHAR(16),
    audit_time      TIMESTAMP
);
