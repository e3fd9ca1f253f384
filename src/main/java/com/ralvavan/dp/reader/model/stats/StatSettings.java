/*
 * Holds no fields. Being Serializable is what lets it travel as an Intent extra.
 */
package com.ralvavan.dp.reader.model.stats;

import java.io.Serializable;

/**
 * Settings handed to the statistics operations (Intent extra "ExtraStatsSettings").
 */
public class StatSettings implements Serializable {

    private static final long serialVersionUID = 1L;
}
