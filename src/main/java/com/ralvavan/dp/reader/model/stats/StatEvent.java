package com.ralvavan.dp.reader.model.stats;

/**
 * An event of the reader that statistics operations record.
 */
public class StatEvent {
}
