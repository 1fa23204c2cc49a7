-- Schema version that DBImportSchema.isWorkpointSchemaCurrent expects.
INSERT INTO WP_INI (SECTION_NAME, KEY_NAME, KEY_VALUE, ROW_VERSION, LU_ID, LU_DATE) VALUES ('Database', 'version', '3.5.2', 1, 'WorkPoint', CURRENT_TIMESTAMP);
