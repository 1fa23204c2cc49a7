-- Drops the archive tables of archive_db_derby.sql; run with errors ignored.
DROP TABLE archive_tasksession12_5;
DROP TABLE archive_event12_5;
DROP TABLE archive_event_object12_5;
DROP TABLE archive_object12_5;
DROP TABLE archive_runtimeStatusDetail12;
DROP TABLE archive_rsdAttribute12;
DROP TABLE archive_tmp_Bulkloader12_5;
