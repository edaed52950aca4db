package com.talreria.core.resources;

import java.io.InputStream;
import java.util.HashMap;
import org.w3c.dom.Element;

public class XmlDataLoader {

    public HashMap<String, HashMap<String, Object>> parse(InputStream inputStream) throws Exception {
        return null; // SKELETON
    }

    public Element loadXmlResourceContent(InputStream inputStream) throws Exception {
        return null; // SKELETON
    }
}
