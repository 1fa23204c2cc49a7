package com.talbevel.rtl.util;

/**
 * Size of a text as displayed: number of rows and width of the widest row.
 */
public class StringDimension {

    public final int rows;
    public final int columns;

    public StringDimension(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }
}
