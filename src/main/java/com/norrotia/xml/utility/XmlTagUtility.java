package com.norrotia.xml.utility;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Builds the request message into a StringBuffer. Values are escaped, or wrapped in CDATA, so
 * that the message stays one well-formed document; a null value gives an empty element.
 */
public class XmlTagUtility {

    public static void makeXmlDeclaration(StringBuffer sb) {
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public static void makeXmlColumnTagOpen(String name, StringBuffer sb) {
        sb.append("<").append(name).append(">");
    }

    public static void makeXmlColumnTagClose(String name, StringBuffer sb) {
        sb.append("</").append(name).append(">");
    }

    /**
     * 문서의 마지막 태그를 닫는다.
     */
    public static void makeXmlColumnTagEndClose(String name, StringBuffer sb) {
        makeXmlColumnTagClose(name, sb);
    }

    public static void makeXmlServiceTagOpen(String name, StringBuffer sb) {
        makeXmlColumnTagOpen(name, sb);
    }

    public static void makeXmlServiceTagClose(String name, StringBuffer sb) {
        makeXmlColumnTagClose(name, sb);
    }

    public static void makeXmlValueTag(String name, Object value, StringBuffer sb) {
        makeXmlColumnTagOpen(name, sb);
        if (value != null) {
            sb.append(StringEscapeUtils.escapeXml10(value.toString()));
        }
        makeXmlColumnTagClose(name, sb);
    }

    public static void makeXmlValueTimeStamp(String name, String value, StringBuffer sb) {
        makeXmlValueTag(name, value, sb);
    }

    /**
     * 값을 CDATA 로 감싼다. 여러 값(List)은 값마다 태그를 하나씩 만든다.
     */
    public static void makeXmlValueCDataTag(String name, Object value, StringBuffer sb) {
        if (value instanceof List) {
            Iterator it = ((List) value).iterator();
            while (it.hasNext()) {
                makeXmlValueCDataTag(name, it.next(), sb);
            }
            return;
        }
        makeXmlColumnTagOpen(name, sb);
        if (value != null) {
            // CDATA cannot hold "]]>" or characters XML 1.0 forbids: the first is split across
            // two sections, the second are dropped.
            String text = value.toString().replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
            sb.append("<![CDATA[").append(text.replaceAll("]]>", "]]]]><![CDATA[>")).append("]]>");
        }
        makeXmlColumnTagClose(name, sb);
    }
}
