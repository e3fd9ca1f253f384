/*
 * Base of the element descriptions placed on pages. It holds id, frame, display flags, actions, a
 * run-time Status and a link to the reader settings that Page.add fills in. The copy constructor
 * builds a second description from an existing one, sharing some objects and copying others.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every layout element description: id, frame relative to the page (0..1), the actions of
 * the element and its display settings.
 */
public class LayoutElementDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String _id;
    protected String _displayName;
    protected String _typeID;
    /**
     * The frame is in fractions of the page, so Rect(0.5, 0, 0.5, 1) covers the right half. It
     * starts as an empty rect at the origin.
     */
    protected Constants.Rect _relativeFrame = new Constants.Rect(0, 0, 0, 0);
    protected int _backgroundColor;
    protected boolean _persistent;
    protected boolean _userInteractionEnable;
    protected List<AveActionDescription> _aveActions = new ArrayList<AveActionDescription>();
    protected Status _status = new Status();
    /**
     * Set by the page the description is added to; holds what comes from outside the document.
     */
    protected transient ReaderSettings _readerSettings;

    public LayoutElementDescription() {
    }

    public LayoutElementDescription(LayoutElementDescription other) {
        _id = other._id;
        _displayName = other._displayName;
        _typeID = other._typeID;
        // Frame, status and reader settings are shared, not copied: moving the copy's frame or
        // changing its load state changes the original too.
        _relativeFrame = other._relativeFrame;
        _backgroundColor = other._backgroundColor;
        _persistent = other._persistent;
        _userInteractionEnable = other._userInteractionEnable;
        // The action list itself is new, so adding actions to the copy leaves the original's list
        // alone, but both lists hold the same action objects.
        _aveActions.addAll(other._aveActions);
        _status = other._status;
        _readerSettings = other._readerSettings;
    }

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        _id = id;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public String getTypeID() {
        return _typeID;
    }

    public void setTypeID(String typeID) {
        _typeID = typeID;
    }

    /**
     * @return the live frame, in fractions of the page size
     */
    public Constants.Rect getRelativeFrame() {
        return _relativeFrame;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(int color) {
        _backgroundColor = color;
    }

    public boolean isPersistent() {
        return _persistent;
    }

    public void setPersistent(boolean persistent) {
        _persistent = persistent;
    }

    public boolean isUserInteractionEnable() {
        return _userInteractionEnable;
    }

    public void setUserInteractionEnable(boolean enable) {
        _userInteractionEnable = enable;
    }

    public void addAveAction(AveActionDescription action) {
        _aveActions.add(action);
    }

    public List<AveActionDescription> getAveActions() {
        // This returns the live list, so changes made by the caller alter this description's
        // actions.
        return _aveActions;
    }

    public Status getStatus() {
        return _status;
    }

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    public void setReaderSettings(ReaderSettings readerSettings) {
        _readerSettings = readerSettings;
    }
}
