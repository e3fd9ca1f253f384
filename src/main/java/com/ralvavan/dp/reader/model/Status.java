/*
 * Tracks an element's load state and memory use. The copy constructor of LayoutElementDescription
 * shares one Status between the original and the copy.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Run-time state of a layout element: whether its content is loaded and the memory it takes.
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum LoadState {
        None, Loaded
    }

    /**
     * A new Status reads None, with a memory size of 0.
     */
    private LoadState _loadState = LoadState.None;
    private long _memorySize;

    public LoadState getLoadState() {
        return _loadState;
    }

    public void setLoadState(LoadState loadState) {
        _loadState = loadState;
    }

    public long getMemorySize() {
        return _memorySize;
    }

    public void setMemorySize(long memorySize) {
        _memorySize = memorySize;
    }
}
