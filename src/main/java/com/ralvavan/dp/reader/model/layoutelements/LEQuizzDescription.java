package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the layout elements of a quiz by id, along with its save, score and activity settings.
 */
public class LEQuizzDescription extends LayoutElementDescription
{
    private static final long serialVersionUID = 1L;

    /**
     * List of LayoutElement ids.
     */
    protected List<String> _layoutElementIds = new ArrayList<String>();

    /**
     * Is the answers are auto saved.
     */
    protected boolean _isAutoSaved;

    /**
     * Stays 0 until setMaxScore is called. The setter does no range check.
     */
    protected int _maxScore;

    protected String _activityId;

    protected String _activityName;

    protected String _activityDescription;

    protected boolean _useTincan;

    /**
     * Returns the live list in the order ids were added.
     */
    public List<String> getLayoutElementIds()
    {
        return _layoutElementIds;
    }

    public void addLayoutElementId(String layoutElementId)
    {
        // Duplicates and null are kept as given.
        _layoutElementIds.add(layoutElementId);
    }

    /**
     * Must the quiz are auto saved.
     * 
     * @param autoSave True for an auto save.
     */
    public void setAutoSave(boolean autoSave)
    {
        this._isAutoSaved = autoSave;
    }

    /**
     * Check if the answers are auto saved.
     * 
     * @return True is the answers of this Quiz are auto saved
     */
    public boolean isAutoSaved()
    {
        return _isAutoSaved;
    }

    public String getActivityName()
    {
        return _activityName;
    }

    public void setActivityName(String name)
    {
        _activityName = name;
    }

    public String getActivityDescription()
    {
        return _activityDescription;
    }

    public void setActivityDescription(String description)
    {
        _activityDescription = description;
    }

    public String getActivityId()
    {
        return _activityId;
    }

    public void setActivityId(String id)
    {
        _activityId = id;
    }

    public int getMaxScore()
    {
        return _maxScore;
    }

    public void setMaxScore(int score)
    {
        _maxScore = score;
    }

    public boolean isUseTincan()
    {
        return _useTincan;
    }

    public void setUseTincan(boolean use)
    {
        _useTincan = use;
    }

}
