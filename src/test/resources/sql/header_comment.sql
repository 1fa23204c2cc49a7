/*
 * Header comment; it spans lines.
 */
CREATE TABLE notes (body VARCHAR(20));
