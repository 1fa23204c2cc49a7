-- Task persistence schema for Derby, run by SetupDatabase for alias_tp_ds.
-- Statements end with ';'. Only whole-line '--' comments are allowed.
-- The Java procedures that the code calls are installed by JDBCSchema.installDerbyStoredProc.

CREATE TABLE TP_VERSION (
    TP_KEY   VARCHAR(64) NOT NULL,
    TP_VALUE VARCHAR(64)
);

INSERT INTO TP_VERSION (TP_KEY, TP_VALUE) VALUES ('version', '12.6.8.0.0');

-- Column order of the task session, event, event object, object, status detail and bulk loader
-- tables matters: archiving copies "select *" rows by position into the archive_ and cmpl_ tables.
CREATE TABLE tasksession12_5 (
    tasksessionid       VARCHAR(100) NOT NULL PRIMARY KEY,
    state               INTEGER,
    created_time        TIMESTAMP,
    last_access_time    TIMESTAMP,
    user_dn             VARCHAR(1024),
    org_dn              VARCHAR(1024),
    environmentid       VARCHAR(255),
    name                VARCHAR(512),
    description         VARCHAR(2000),
    acknowledged        CHAR(1),
    parent_of_wf_id     VARCHAR(255),
    action_type         INTEGER,
    priority            INTEGER,
    initiatorid         VARCHAR(100),
    nesting_type        INTEGER,
    next_state          INTEGER,
    taskeventwfapproval VARCHAR(255),
    approvalstatus      VARCHAR(255),
    decisionmaker       VARCHAR(1024),
    approvaltime        TIMESTAMP,
    finalstatus         VARCHAR(255),
    attributes          CLOB
);

CREATE TABLE cmpl_tasksession12_5 (
    tasksessionid       VARCHAR(100) NOT NULL,
    state               INTEGER,
    created_time        TIMESTAMP,
    last_access_time    TIMESTAMP,
    user_dn             VARCHAR(1024),
    org_dn              VARCHAR(1024),
    environmentid       VARCHAR(255),
    name                VARCHAR(512),
    description         VARCHAR(2000),
    acknowledged        CHAR(1),
    parent_of_wf_id     VARCHAR(255),
    action_type         INTEGER,
    priority            INTEGER,
    initiatorid         VARCHAR(100),
    nesting_type        INTEGER,
    next_state          INTEGER,
    taskeventwfapproval VARCHAR(255),
    approvalstatus      VARCHAR(255),
    decisionmaker       VARCHAR(1024),
    approvaltime        TIMESTAMP,
    finalstatus         VARCHAR(255),
    attributes          CLOB
);

CREATE TABLE event12_5 (
    eventid             VARCHAR(100) NOT NULL PRIMARY KEY,
    state               INTEGER,
    tasksessionid       VARCHAR(100),
    created_on          TIMESTAMP,
    last_access_time    TIMESTAMP,
    name                VARCHAR(512),
    description         VARCHAR(2000),
    type                INTEGER,
    next_state          INTEGER,
    taskeventwfapproval VARCHAR(255),
    approvalstatus      VARCHAR(255),
    decisionmaker       VARCHAR(1024),
    approvaltime        TIMESTAMP,
    finalstatus         VARCHAR(255),
    attributes          CLOB
);

CREATE TABLE cmpl_event12_5 (
    eventid             VARCHAR(100) NOT NULL,
    state               INTEGER,
    tasksessionid       VARCHAR(100),
    created_on          TIMESTAMP,
    last_access_time    TIMESTAMP,
    name                VARCHAR(512),
    description         VARCHAR(2000),
    type                INTEGER,
    next_state          INTEGER,
    taskeventwfapproval VARCHAR(255),
    approvalstatus      VARCHAR(255),
    decisionmaker       VARCHAR(1024),
    approvaltime        TIMESTAMP,
    finalstatus         VARCHAR(255),
    attributes          CLOB
);

CREATE TABLE event_object12_5 (
    tasksessionid     VARCHAR(100),
    eventid           VARCHAR(100),
    object_type       VARCHAR(128),
    isprimary         CHAR(1),
    object_uniquename VARCHAR(1024)
);

CREATE TABLE cmpl_event_object12_5 (
    tasksessionid     VARCHAR(100),
    eventid           VARCHAR(100),
    object_type       VARCHAR(128),
    isprimary         CHAR(1),
    object_uniquename VARCHAR(1024)
);

CREATE TABLE object12_5 (
    objectid   VARCHAR(100) NOT NULL,
    objecttype INTEGER NOT NULL,
    object     BLOB,
    PRIMARY KEY (objectid, objecttype)
);

CREATE TABLE cmpl_object12_5 (
    objectid   VARCHAR(100) NOT NULL,
    objecttype INTEGER NOT NULL,
    object     BLOB
);

-- One row per locked task or event; the update of its row holds the lock.
CREATE TABLE lock12_5 (
    lockid   VARCHAR(100) NOT NULL,
    lockinfo VARCHAR(32) NOT NULL,
    PRIMARY KEY (lockid, lockinfo)
);

CREATE TABLE runtimeStatusDetail12 (
    id               INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    originationTime  TIMESTAMP,
    eventID          VARCHAR(100),
    parentID         VARCHAR(255),
    sourceIdentifier VARCHAR(255),
    serverName       VARCHAR(255),
    provDomainName   VARCHAR(255),
    displayName      VARCHAR(1024),
    description      VARCHAR(4000),
    descriptionType  VARCHAR(64),
    descriptionParam VARCHAR(1024),
    admindn          VARCHAR(1024),
    adminName        VARCHAR(255),
    importance       INTEGER
);

CREATE TABLE cmpl_rsDetail12 (
    id               INTEGER NOT NULL,
    originationTime  TIMESTAMP,
    eventID          VARCHAR(100),
    parentID         VARCHAR(255),
    sourceIdentifier VARCHAR(255),
    serverName       VARCHAR(255),
    provDomainName   VARCHAR(255),
    displayName      VARCHAR(1024),
    description      VARCHAR(4000),
    descriptionType  VARCHAR(64),
    descriptionParam VARCHAR(1024),
    admindn          VARCHAR(1024),
    adminName        VARCHAR(255),
    importance       INTEGER
);

CREATE TABLE runtimeStatusDetailAttribute12 (
    id             INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    rsdid          INTEGER,
    profiletype    INTEGER,
    profilename    VARCHAR(255),
    attrname       VARCHAR(255),
    attrvalue      VARCHAR(4000),
    status         VARCHAR(16),
    attrType       VARCHAR(255),
    additionalInfo VARCHAR(1024)
);

CREATE TABLE cmpl_rsdAttribute12 (
    id             INTEGER NOT NULL,
    rsdid          INTEGER,
    profiletype    INTEGER,
    profilename    VARCHAR(255),
    attrname       VARCHAR(255),
    attrvalue      VARCHAR(4000),
    status         VARCHAR(16),
    attrType       VARCHAR(255),
    additionalInfo VARCHAR(1024)
);

CREATE TABLE tmp_Bulkloader12_5 (
    tasksessionid VARCHAR(100),
    row_id        INTEGER,
    data          CLOB
);

CREATE TABLE AuxData12 (
    Id          INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    EnvOID      VARCHAR(255),
    ParentId    INTEGER,
    Precedence  INTEGER,
    ProviderId  INTEGER,
    Name        VARCHAR(255),
    Type        VARCHAR(255),
    DisplayName VARCHAR(255)
);

CREATE TABLE AuxDataProviders12 (
    Id          INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    EnvOID      VARCHAR(255),
    Type        INTEGER,
    DisplayName VARCHAR(255),
    Precedence  INTEGER,
    Description VARCHAR(1024),
    NodeId      INTEGER,
    FileName    VARCHAR(1024),
    ClassName   VARCHAR(1024)
);

CREATE TABLE taskSessionSequenceEnv (
    envid VARCHAR(255)
);
