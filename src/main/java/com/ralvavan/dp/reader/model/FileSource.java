/*
 * Classifies a path once, at construction, as URL, folder or file, and keeps both the path as
 * written and its resolved form.
 */
package com.ralvavan.dp.reader.model;

import java.io.File;
import java.io.Serializable;

/**
 * A file, folder or URL an element loads. A path that is not a URL is resolved against the folder
 * of the page's resources.
 */
public class FileSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _relativePath;
    private String _absoluteFilePath;
    private Constants.FileSourceType _type;

    public FileSource(String basePath, String path) {
        _relativePath = path;
        // Only the http and https prefixes count as URLs; any other string, including other
        // schemes, is resolved as a local path.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            _type = Constants.FileSourceType.URL;
            _absoluteFilePath = path;
        } else {
            // Example: basePath "/res/" and path "img/a.png" give "/res/img/a.png".
            _absoluteFilePath = new File(basePath, path).getPath();
            // The disk is checked now, so a path that does not exist yet is typed File, and a
            // later setAbsoluteFilePath does not change the type.
            _type = new File(_absoluteFilePath).isDirectory() ? Constants.FileSourceType.Folder : Constants.FileSourceType.File;
        }
    }

    public String getRelativePath() {
        return _relativePath;
    }

    public void setRelativePath(String relativePath) {
        _relativePath = relativePath;
    }

    public String getAbsoluteFilePath() {
        return _absoluteFilePath;
    }

    public void setAbsoluteFilePath(String absoluteFilePath) {
        _absoluteFilePath = absoluteFilePath;
    }

    public Constants.FileSourceType getType() {
        return _type;
    }
}
