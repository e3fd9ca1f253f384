/*
 * Layout element description that groups action lists under keys of a caller-chosen type T, with
 * one list per key held in a HashMap.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element whose actions are kept in lists, one per key.
 */
public class LEActionConcentratorDescription<T> extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    private Map<T, List<AveActionDescription>> _aveActionsLists = new HashMap<T, List<AveActionDescription>>();

    /**
     * Adding under a key already present replaces its earlier list. The given list is stored as it
     * is, so later changes made to it show here.
     */
    public void addAveActionsList(T key, List<AveActionDescription> actionList) {
        _aveActionsLists.put(key, actionList);
    }
}
