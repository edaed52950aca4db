package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.Serializable;

/**
 * A file downloaded from its URL (path) into the app's files directory (localPath), with the
 * content type and the ETag the server sent.
 */
public class DownloadedFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private String localPath;
    private String contentType;
    private String eTag;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The name of the local copy: the URL made into one flat file name.
     */
    public String getFileName() {
        return Utils.urlToFileName(path);
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }
}
