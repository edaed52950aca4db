/*
 * Turns a plist document into nested Java collections and values. loadXmlResourceContent builds a
 * DOM, parsePlist picks the value under the root, and toValue converts each element by its tag,
 * recursing into dict and array children through childElements. parse runs parsePlist and keeps
 * only the dict-valued entries of a top-level dict.
 */
package com.talreria.core.resources;

import android.util.Base64;

import com.talreria.core.tools.SafeCast;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads XML property lists: dict becomes a HashMap, array an ArrayList, string a String, integer
 * a Long, real a Double, true/false a Boolean, date a Date and data a byte array.
 */
public class XmlDataLoader {

    /**
     * The top-level dict of a plist whose values are dicts, such as the prebundle's index.plist
     * (source URL -> its ETag and Content-Type). Values of other types are left out.
     */
    public HashMap<String, HashMap<String, Object>> parse(InputStream inputStream) throws Exception {
        // Stays empty when the root is not a dict, for example an array or an empty plist.
        HashMap<String, HashMap<String, Object>> result = new HashMap<String, HashMap<String, Object>>();
        Object root = parsePlist(inputStream);
        if (root instanceof Map) {
            for (Map.Entry<String, Object> entry : SafeCast.<Map<String, Object>>to(root).entrySet()) {
                // toValue makes every dict a HashMap, so this keeps nested dicts and drops arrays,
                // strings and numbers at the top level.
                if (entry.getValue() instanceof HashMap) {
                    result.put(entry.getKey(), SafeCast.<HashMap<String, Object>>to(entry.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * The document's root element (plist). The document type is not fetched.
     */
    public Element loadXmlResourceContent(InputStream inputStream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity, such as the DTD named in the DOCTYPE, resolves to an empty
        // source, so parsing never opens the entity's URL.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder.parse(inputStream).getDocumentElement();
    }

    /**
     * The plist's top-level value.
     */
    public Object parsePlist(InputStream inputStream) throws Exception {
        Element root = loadXmlResourceContent(inputStream);
        // A document whose root is not plist, such as a bare dict, is converted as a whole.
        if (!"plist".equals(root.getNodeName())) {
            return toValue(root);
        }
        NodeList children = root.getChildNodes();
        // The first element child is the value; whitespace text between tags is skipped.
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return toValue((Element) children.item(i));
            }
        }
        // An empty plist gives null, which ResourceManager.parse rejects as not a dict.
        return null;
    }

    private Object toValue(Element element) {
        String name = element.getNodeName();
        // getTextContent joins the text of all descendants; it is read for every element but only
        // used by the scalar branches.
        String text = element.getTextContent();
        if ("dict".equals(name)) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            String key = null;
            // A key element sets the pending key and the next non-key element becomes its value.
            // For key a, integer 1, string x the result is {a=1}: x has no key and is dropped. A
            // key followed by another key is lost, and a repeated key keeps its later value.
            for (Element child : childElements(element)) {
                if ("key".equals(child.getNodeName())) {
                    key = child.getTextContent();
                } else if (key != null) {
                    dict.put(key, toValue(child));
                    key = null;
                }
            }
            return dict;
        } else if ("array".equals(name)) {
            ArrayList<Object> array = new ArrayList<Object>();
            for (Element child : childElements(element)) {
                array.add(toValue(child));
            }
            return array;
        } else if ("integer".equals(name)) {
            // Whitespace around the digits is trimmed; a non-number or a value outside the long
            // range throws NumberFormatException out of parsePlist.
            return Long.valueOf(text.trim());
        } else if ("real".equals(name)) {
            return Double.valueOf(text.trim());
        } else if ("true".equals(name)) {
            return Boolean.TRUE;
        } else if ("false".equals(name)) {
            return Boolean.FALSE;
        } else if ("date".equals(name)) {
            // Expects the UTC form yyyy-MM-ddTHH:mm:ssZ; text that does not parse gives new
            // Date(0), not an error.
            return SafeCast.toDate(text);
        } else if ("data".equals(name)) {
            // DEFAULT decoding accepts the line breaks that wrap long data; invalid Base64 throws
            // IllegalArgumentException.
            return Base64.decode(text.trim(), Base64.DEFAULT);
        }
        // string and any tag not listed above give their raw text.
        return text;
    }

    private ArrayList<Element> childElements(Element element) {
        ArrayList<Element> elements = new ArrayList<Element>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element nodes are kept, so indentation text and XML comments never become dict
            // or array entries.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) children.item(i));
            }
        }
        return elements;
    }
}
