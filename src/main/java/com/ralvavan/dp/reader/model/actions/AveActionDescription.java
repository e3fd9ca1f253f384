/*
 * Gives every action a creation number from a class-wide counter, so sorting the actions restores
 * the order in which they were built.
 */
package com.ralvavan.dp.reader.model.actions;

import java.io.Serializable;

/**
 * An action a layout element performs. Actions sort in the order they were made, which is the
 * order of the document.
 */
public class AveActionDescription implements Comparable<AveActionDescription>, Serializable {

    private static final long serialVersionUID = 1L;

    public enum TriggerType {
        Click
    }

    private static long sCount;

    private final long _order;

    public AveActionDescription() {
        synchronized (AveActionDescription.class) {
            // The number is taken under the class lock, so actions built on different threads get
            // distinct numbers.
            _order = sCount++;
        }
    }

    @Override
    public int compareTo(AveActionDescription other) {
        // Comparing instead of subtracting keeps long values from overflowing an int result.
        return _order < other._order ? -1 : (_order == other._order ? 0 : 1);
    }
}
