/*
 * Stand-in for the middleware SDK, which cannot be had: a dataset row.
 * Job types: 2 insert, 3 update, 4 delete; other values are unchanged rows.
 * A file column holds the path of a temporary file with the uploaded content.
 */
package com.norrotia;

import java.io.FileInputStream;
import java.io.IOException;

public class NorroTiaDataRow {

    private int jobType;
    private Object[] values;

    public NorroTiaDataRow(int jobType, int columnCount) {
        this.jobType = jobType;
        this.values = new Object[columnCount];
    }

    public int getJobType() {
        return jobType;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public void setString(int index, String value) {
        values[index] = value;
    }

    public void setInt(int index, int value) {
        values[index] = Integer.valueOf(value);
    }

    public void setDouble(int index, double value) {
        values[index] = Double.valueOf(value);
    }

    public FileInputStream getInputStream(int index) throws IOException {
        return new FileInputStream(getString(index));
    }
}
