package com.talreria.core.model;

import java.io.Serializable;

public class DownloadedFile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getPath() {
        return null; // SKELETON
    }

    public void setPath(String path) {
        // SKELETON
    }

    public void setLocalPath(String localPath) {
        // SKELETON
    }

    public void setContentType(String contentType) {
        // SKELETON
    }

    public String getFileName() {
        return null; // SKELETON
    }

    public String geteTag() {
        return null; // SKELETON
    }

    public void seteTag(String eTag) {
        // SKELETON
    }
}
