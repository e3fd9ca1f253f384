package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.Serializable;

/**
 * A document read before and where its reader was (Intent extra "ExtraHistoryEntry").
 */
public class DocumentHistoryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _documentPath;
    private ReaderLocation _location;

    public DocumentHistoryEntry(String documentPath, ReaderLocation location) {
        _documentPath = documentPath;
        _location = location;
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    public ReaderLocation getLocation() {
        return _location;
    }
}
