/*
 * Builds one content group's header list from the Headers entry of a parsed map, and handles its
 * own Java serialization. Because the header list is transient, writeObject stores the list size
 * and then each header through ContentHeader.serialize. readObject reads them back in the same
 * order.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One content group of a list, with its headers. The headers are saved with
 * ContentHeader.serialize and restored with ContentHeader.deserialize.
 */
public class CategoryContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();

    public CategoryContent(Map<String, ?> data) {
        List<Map<String, ?>> headersData = SafeCast.to(data.get("Headers"));
        if (headersData != null) {
            for (Map<String, ?> headerData : headersData) {
                headers.add(new ContentHeader(headerData));
            }
        }
    }

    public ArrayList<ContentHeader> getHeaders() {
        return headers;
    }

    /**
     * defaultWriteObject must come first so that readObject's defaultReadObject lines up with it;
     * the count written next tells readObject how many headers follow.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeInt(headers.size());
        for (ContentHeader header : headers) {
            header.serialize(oos);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        int count = ois.readInt();
        // Deserialization does not run this class's field initializer, so the transient list would
        // still be null here; a new list is made, sized to the stored count. A negative count
        // makes the ArrayList constructor throw IllegalArgumentException.
        headers = new ArrayList<ContentHeader>(count);
        for (int i = 0; i < count; i++) {
            headers.add(ContentHeader.deserialize(ois));
        }
    }
}
