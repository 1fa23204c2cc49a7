-- Drops the tables of wp.sql; run with errors ignored.
DROP TABLE WP_INI;
DROP TABLE WP_DATABASE;
