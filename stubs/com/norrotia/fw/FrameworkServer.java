/*
 * Stand-in for the back-end framework server (norrotia.fw.server), which cannot be had.
 * It parses the posted serviceMessage and answers a serviceMessage computed from it:
 * - a login (header scrnId "login") looks the header's usrNo up in stubs/users.csv and answers
 *   that user as one "userInfo" record, or a failure for an unknown user;
 * - any other call echoes each field and record of the service body under <{service}Out>;
 *   a request with no service name gets a failure.
 * Start: mvn exec:java -Dexec.mainClass=com.norrotia.fw.FrameworkServer [-Dexec.args=port]
 */
package com.norrotia.fw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FrameworkServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    answer = answer(exchange.getRequestBody()).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
                    exchange.sendResponseHeaders(200, answer.length);
                } catch (Exception e) {
                    answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(500, answer.length);
                }
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        // the port of norrotia.fw.server in WEB-INF/norrotia.properties
        start(Integer.parseInt(args.length > 0 ? args[0] : "8090"));
        System.out.println("framework stand-in listening on localhost");
    }

    private static String answer(InputStream in) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        Element header = (Element) doc.getElementsByTagName("header").item(0);
        String service = text(header, "service");

        if ("login".equals(text(header, "scrnId"))) {
            String usrNo = text(header, "usrNo");
            Iterator it = Files.readAllLines(Paths.get("stubs/users.csv")).iterator();
            while (it.hasNext()) {
                String[] user = ((String) it.next()).split(",");
                if (user[0].equals(usrNo)) {
                    return reply("0", "S000", "login " + usrNo, "", service, "<userInfo>"
                            + leaf("usrno", user[0]) + leaf("hbrCd", user[1])
                            + leaf("hbrNm", user[2]) + leaf("usrGrdCd", user[3]) + "</userInfo>");
                }
            }
            return reply("1", "E100", "unknown user " + usrNo, "no user " + usrNo + " in stubs/users.csv", service, "");
        }
        if (service.length() == 0) {
            return reply("1", "E001", "no service name", "the header's service is empty", service, "");
        }

        // The service body is the element after the header.
        StringBuffer echo = new StringBuffer();
        Node body = header.getNextSibling();
        while (body != null && !(body instanceof Element)) {
            body = body.getNextSibling();
        }
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            if (((Element) n).getElementsByTagName("*").getLength() == 0) {
                echo.append(leaf(n.getNodeName(), n.getTextContent()));
            } else {
                echo.append("<").append(n.getNodeName()).append(">");
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element) {
                        echo.append(leaf(c.getNodeName(), c.getTextContent()));
                    }
                }
                echo.append("</").append(n.getNodeName()).append(">");
            }
        }
        return reply("0", "S000", service + " done", "", service, echo.toString());
    }

    private static String text(Element parent, String tag) {
        Node node = parent.getElementsByTagName(tag).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String leaf(String tag, String value) {
        return "<" + tag + ">" + StringEscapeUtils.escapeXml10(value) + "</" + tag + ">";
    }

    private static String reply(String prcsRsltDv, String code, String messages, String trace, String service, String out) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><serviceMessage><header>"
                + leaf("prcsRsltDv", prcsRsltDv) + leaf("messageCode", code)
                + leaf("messages", messages) + leaf("traceMessage", trace)
                + "</header><" + service + "Out>" + out + "</" + service + "Out></serviceMessage>";
    }
}
