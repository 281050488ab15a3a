/*
 * Stand-in for the middleware SDK, which cannot be had: the datasets the client sent in the
 * request body, in the stand-in's own wire format (see README):
 *   <datasets>
 *     <input name="ds"><column name="c" type="1"/><row job="2" c="value"/></input>
 *     <output name="out"><column name="c" type="1"/></output>
 *   </datasets>
 * A file column (type 9) carries its content in base64. A name used for both an input and an
 * output is one dataset.
 */
package com.norrotia.io;

import com.norrotia.NorroTiaDataColumn;
import com.norrotia.NorroTiaDataRow;
import com.norrotia.NorroTiaDataSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NorroTiaInputStream {

    private Map datasets = new HashMap();
    private List inputs = new ArrayList();
    private List outputs = new ArrayList();

    public NorroTiaInputStream(InputStream in) throws Exception {
        byte[] body = in.readAllBytes();
        if (body.length == 0) {
            return;
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        readDataSets(doc.getElementsByTagName("input"), inputs);
        readDataSets(doc.getElementsByTagName("output"), outputs);
    }

    private void readDataSets(NodeList list, List names) throws Exception {
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            String name = el.getAttribute("name");
            NorroTiaDataSet ds = (NorroTiaDataSet) datasets.get(name);
            if (ds == null) {
                ds = new NorroTiaDataSet(name);
                datasets.put(name, ds);
            }
            names.add(name);

            NodeList cols = el.getElementsByTagName("column");
            for (int c = 0; c < cols.getLength(); c++) {
                Element col = (Element) cols.item(c);
                ds.addColumn(new NorroTiaDataColumn(col.getAttribute("name"), Integer.parseInt(col.getAttribute("type"))));
            }
            NorroTiaDataColumn[] columns = ds.getDataColumns();
            NodeList rows = el.getElementsByTagName("row");
            for (int r = 0; r < rows.getLength(); r++) {
                Element rowEl = (Element) rows.item(r);
                NorroTiaDataRow row = new NorroTiaDataRow(Integer.parseInt(rowEl.getAttribute("job")), columns.length);
                for (int c = 0; c < columns.length; c++) {
                    String colName = columns[c].getColName();
                    if (!rowEl.hasAttribute(colName)) {
                        continue;
                    }
                    String value = rowEl.getAttribute(colName);
                    if (columns[c].getColType() == 9) {
                        File file = File.createTempFile("upload", ".tmp");
                        file.deleteOnExit();
                        Files.write(file.toPath(), Base64.getMimeDecoder().decode(value));
                        value = file.getPath();
                    }
                    row.setString(c, value);
                }
                ds.addDataRow(row);
            }
            // The rows the client sent are not sent back.
            ds.flush();
        }
    }

    public String[] inputKeys() {
        return (String[]) inputs.toArray(new String[inputs.size()]);
    }

    public String[] outputKeys() {
        return (String[]) outputs.toArray(new String[outputs.size()]);
    }

    public NorroTiaDataSet read(String name) {
        return (NorroTiaDataSet) datasets.get(name);
    }
}
