/*
 * Holds no fields. It only lets the extra be passed serialized, as version 1.
 */
package com.ralvavan.dp.reader.engine;

import java.io.Serializable;

/**
 * A document read before (Intent extra "ExtraHistoryEntry"); the reader keeps no history yet.
 */
public class DocumentHistoryEntry implements Serializable {

    private static final long serialVersionUID = 1L;
}
