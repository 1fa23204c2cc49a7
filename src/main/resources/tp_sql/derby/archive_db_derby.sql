-- Archive schema for Derby, run by SetupDatabase for alias_archive_ds.
-- Task cleanup copies rows of the task persistence tables here by column position, so each
-- table keeps the column order of its task persistence counterpart.

CREATE TABLE archive_tasksession12_5 (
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

CREATE TABLE archive_event12_5 (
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

CREATE TABLE archive_event_object12_5 (
    tasksessionid     VARCHAR(100),
    eventid           VARCHAR(100),
    object_type       VARCHAR(128),
    isprimary         CHAR(1),
    object_uniquename VARCHAR(1024)
);

CREATE TABLE archive_object12_5 (
    objectid   VARCHAR(100) NOT NULL,
    objecttype INTEGER NOT NULL,
    object     BLOB
);

CREATE TABLE archive_runtimeStatusDetail12 (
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

CREATE TABLE archive_rsdAttribute12 (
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

CREATE TABLE archive_tmp_Bulkloader12_5 (
    tasksessionid VARCHAR(100),
    row_id        INTEGER,
    data          CLOB
);
