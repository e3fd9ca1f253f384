/*
 * Holds a generic action as plain strings set after construction. The copy constructor duplicates
 * them into a second, independent action.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * A generic action: a name the target element (content id) executes, with an optional key and the
 * action's XML as written in the document.
 */
public class AveGenAction extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private String _actionName;
    private String _contentId;
    private String _actionKey;
    private String _actionXml;

    public AveGenAction(String actionName) {
        _actionName = actionName;
    }

    /**
     * The implicit super() call gives the copy a new, later creation number, so it sorts after
     * every action made before it, not next to its source.
     */
    public AveGenAction(AveGenAction other) {
        _actionName = other._actionName;
        _contentId = other._contentId;
        _actionKey = other._actionKey;
        _actionXml = other._actionXml;
    }

    public String getActionName() {
        return _actionName;
    }

    /**
     * @return the id of the element the action is for
     */
    public String getContentID() {
        return _contentId;
    }

    public void setContentId(String contentId) {
        _contentId = contentId;
    }

    public String getActionKey() {
        return _actionKey;
    }

    public void setActionKey(String actionKey) {
        _actionKey = actionKey;
    }

    public String getActionXml() {
        return _actionXml;
    }

    public void setActionXml(String actionXml) {
        _actionXml = actionXml;
    }

    @Override
    public String toString() {
        // A missing content id prints as "null", as in "AveGenAction open -> null".
        return "AveGenAction " + _actionName + " -> " + _contentId;
    }
}
