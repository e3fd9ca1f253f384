/*
 * Abstract serializable base of reader locations; each subclass adds the fields that name its
 * place.
 */
package com.ralvavan.dp.reader.model.locations;

import java.io.Serializable;

/**
 * A place in a document the reader can be opened at or go to.
 */
public abstract class ReaderLocation implements Serializable {

    private static final long serialVersionUID = 1L;
}
