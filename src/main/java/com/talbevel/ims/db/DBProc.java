/*
 * Declares an empty public class in the database package, with no members.
 */
package com.talbevel.ims.db;

public class DBProc {
}
