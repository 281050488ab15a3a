/*
 * Runs each handler as the SAX callback for a framework answer that run wraps in
 * <serviceMessage><header>…</serviceMessage>. The caller supplies the header body, the header
 * close and any service body. outputs parses the requested output datasets into iis, and the
 * handler fills those datasets and writes messages to response. run then closes the response
 * stream and returns the text that reached out.
 */
package com.norrotia.xml.servlet.handler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrotia.Fake;
import com.norrotia.NorroTiaDataRow;
import com.norrotia.http.HttpNorroTiaResponse;
import com.norrotia.io.NorroTiaInputStream;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * NorroTiaSAXHandler and SessionHandler on framework answers, as the servlet runs them.
 */
public class HandlersTest {

    /**
     * Three columns: s text, i int, d double.
     */
    private static final String TYPED = "<column name=\"s\" type=\"1\"/><column name=\"i\" type=\"2\"/><column name=\"d\" type=\"4\"/>";

    private StringWriter out = new StringWriter();
    /**
     * The Fake proxy only needs getWriter here, which writes to out; the null map is never read.
     */
    private HttpNorroTiaResponse response = new HttpNorroTiaResponse(Fake.of(HttpServletResponse.class, null, out));
    private NorroTiaInputStream iis;

    private String run(DefaultHandler handler, String answer) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
                "<serviceMessage><header>" + answer + "</serviceMessage>")), handler);
        // Closing the stream is what makes the complete <response> appear in out before it is
        // read.
        response.getNorroTiaOutputStream().close();
        return out.toString();
    }

    private String[] outputs(String outputs) throws Exception {
        iis = new NorroTiaInputStream(new ByteArrayInputStream(("<datasets>" + outputs + "</datasets>").getBytes(UTF_8)));
        return iis.outputKeys();
    }

    @Test
    public void serviceLeavesFillFixDataAndRecordsFillRowsByColumnType() throws Exception {
        String[] keys = outputs("<output name=\"fixData\">" + TYPED + "</output><output name=\"ds\">" + TYPED + "</output>");
        // The service body's own leaf fields fill fixData, and each repeated <ds> element fills
        // one ds row.
        String answer = run(new NorroTiaSAXHandler(keys, iis, response, "svc"),
                "<prcsRsltDv> 0 </prcsRsltDv><messages>done</messages>\n</header>"
                + "<svcOut><s> a &amp; b </s><i></i><d>2.5</d><ds><s> b </s><i>7</i><d>1</d></ds><ds><i> </i></ds></svcOut>");

        NorroTiaDataRow fix = iis.read("fixData").getDataRows()[0];
        // For fixData, " a & b " is expected trimmed and unescaped, and the empty int field
        // becomes "0".
        assertEquals("a & b", fix.getString(0));
        assertEquals("0", fix.getString(1));
        assertEquals("2.5", fix.getString(2));
        NorroTiaDataRow row = iis.read("ds").getDataRows()[0];
        // In a record, text keeps its spaces. The int 7 stays "7", while the double "1" is stored
        // as 1.0 and read back as "1.0". A blank int in the second record is expected to leave the
        // value null.
        assertEquals(" b ", row.getString(0));
        assertEquals("7", row.getString(1));
        assertEquals("1.0", row.getString(2));
        assertNull(iis.read("ds").getDataRows()[1].getString(1));
        assertTrue(answer.endsWith("<message type=\"Success\" code=\"0\">done</message></response>"));
    }

    @Test
    public void failureAnswerGivesErrorAndTraceWithoutTheIndentation() throws Exception {
        // Whitespace indents the header fields; the message and trace are expected without it,
        // both under code E9.
        String answer = run(new NorroTiaSAXHandler(outputs(""), iis, response, "svc"),
                "\n <prcsRsltDv>1</prcsRsltDv>\n <messageCode>E9</messageCode>\n <messages>bad</messages>\n <traceMessage>at x</traceMessage>\n</header>");
        assertTrue(answer.endsWith("<exception type=\"Error\" code=\"E9\">bad</exception><exception type=\"Trace\" code=\"E9\">at x</exception></response>"));
    }

    @Test
    public void sessionHandlerJudgesCharactersOneToThreeAndKeepsOnlyDefinedColumns() throws Exception {
        Map attributes = new HashMap();
        HttpSession session = Fake.of(HttpSession.class, attributes, null);
        String[] keys = outputs("<output name=\"userInfo\"><column name=\"usrno\" type=\"1\"/></output>");
        String answer = run(new SessionHandler(keys, iis, response, session),
                "<messageCode>\n E000</messageCode>\n <messages>ok</messages>\n</header><userInfo>\n <usrno>u 1 &amp; 2</usrno><other>x</other></userInfo>");
        // Attributes land in the Fake session's map. Only usrno, defined in the userInfo output,
        // is kept, and "other" is dropped.
        assertEquals("u 1 & 2", attributes.get("usrno"));
        assertNull(attributes.get("other"));
        assertTrue(answer.endsWith("<message type=\"Success\" code=\"E000\">ok</message></response>"));
    }
}
