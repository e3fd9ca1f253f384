package com.ralvavan.dp.reader.model.stats;

/**
 * A statistics operation made by a StatOperationFactory.
 */
public abstract class StatOperation {
}
