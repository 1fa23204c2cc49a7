-- Drops the audit tables of ims_derby_audit.sql; run with errors ignored.
DROP TABLE IMSAUDIT_VERSION;
DROP TABLE imsAuditTaskSession12;
DROP TABLE imsAuditEvent12;
DROP TABLE imsAuditEventObject12;
DROP TABLE imsAuditObjectAttributes12;
DROP TABLE imsAuditObjectRelationship12;
