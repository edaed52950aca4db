package com.talreria.core.resources;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class ClosableBufferedInputStream extends BufferedInputStream {

    public ClosableBufferedInputStream(InputStream in) {
        super(in);
        // SKELETON
    }
}
