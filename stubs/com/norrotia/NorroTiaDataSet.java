/*
 * Stand-in for the middleware SDK, which cannot be had: a named dataset of columns and rows.
 * Once bound to a response by NorroTiaOutputStream.fragment, flush() writes the rows added since
 * the last flush as <dataset> pieces of at most the fragment size.
 */
package com.norrotia;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class NorroTiaDataSet {

    private String name;
    private List columns = new ArrayList();
    private List rows = new ArrayList();
    private int sent = 0;

    private StringBuffer target = null;
    private int fragmentSize = 0;

    public NorroTiaDataSet(String name) {
        this.name = name;
    }

    public void addColumn(NorroTiaDataColumn column) {
        columns.add(column);
    }

    public NorroTiaDataColumn[] getDataColumns() {
        return (NorroTiaDataColumn[]) columns.toArray(new NorroTiaDataColumn[columns.size()]);
    }

    public NorroTiaDataRow[] getDataRows() {
        return (NorroTiaDataRow[]) rows.toArray(new NorroTiaDataRow[rows.size()]);
    }

    public int indexOfColumn(String colName) {
        for (int i = 0; i < columns.size(); i++) {
            if (((NorroTiaDataColumn) columns.get(i)).getColName().equals(colName)) {
                return i;
            }
        }
        return -1;
    }

    public NorroTiaDataRow newDataRow() {
        return new NorroTiaDataRow(1, columns.size());
    }

    public void addDataRow(NorroTiaDataRow row) {
        if (row != null) {
            rows.add(row);
        }
    }

    public void bind(StringBuffer target, int fragmentSize) {
        this.target = target;
        this.fragmentSize = fragmentSize;
    }

    /** Sends the rows added since the last flush; an unbound dataset sends nothing. */
    public void flush() {
        while (target != null && sent < rows.size()) {
            target.append("<dataset name=\"").append(StringEscapeUtils.escapeXml10(name)).append("\">");
            for (int end = Math.min(sent + fragmentSize, rows.size()); sent < end; sent++) {
                NorroTiaDataRow row = (NorroTiaDataRow) rows.get(sent);
                target.append("<row");
                for (int i = 0; i < columns.size(); i++) {
                    if (row.getString(i) != null) {
                        target.append(" ").append(((NorroTiaDataColumn) columns.get(i)).getColName())
                                .append("=\"").append(StringEscapeUtils.escapeXml10(row.getString(i))).append("\"");
                    }
                }
                target.append("/>");
            }
            target.append("</dataset>");
        }
        sent = rows.size();
    }
}
