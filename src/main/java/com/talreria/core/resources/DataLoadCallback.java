/*
 * Receives a cached resource's open stream, its file and modification date; may throw.
 */
package com.talreria.core.resources;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public interface DataLoadCallback {
    void onLoad(InputStream inputStream, File file, Date lastModified, boolean fresh) throws Exception;
}
