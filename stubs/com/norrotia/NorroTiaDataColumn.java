/*
 * Stand-in for the client-server middleware SDK, which cannot be had: a dataset column.
 * Type codes as the servlet and handlers read them: 1 text, 2 int, 4 double, 9 file.
 */
package com.norrotia;

public class NorroTiaDataColumn {

    private String colName;
    private int colType;

    public NorroTiaDataColumn(String colName, int colType) {
        this.colName = colName;
        this.colType = colType;
    }

    public String getColName() {
        return colName;
    }

    public int getColType() {
        return colType;
    }
}
