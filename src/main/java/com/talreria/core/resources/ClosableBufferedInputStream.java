package com.talreria.core.resources;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The stream over a cached resource file that FileManager.loadResource hands out: it stays open
 * after the load callback, and whoever holds the result closes it.
 */
public class ClosableBufferedInputStream extends BufferedInputStream {

    public ClosableBufferedInputStream(InputStream in) {
        super(in);
    }
}
