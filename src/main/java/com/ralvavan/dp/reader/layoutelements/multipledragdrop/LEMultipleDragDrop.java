package com.ralvavan.dp.reader.layoutelements.multipledragdrop;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz.SubmitResult;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription.ActionZoneDragItemData;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription.ZoneType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout element where drag items are dropped on action zones. The zone/item pairs and their
 * scores come from the description. It answers the generic actions "show" and "reset", and answers
 * "check" and "getScore" when they come from an LEQuizz sender.
 */
public class LEMultipleDragDrop extends LayoutElement<LEMultipleDragDropDescription> implements IGenActionExecutor<Map<String, String>> {
	
	private static final String LOG_TAG = "LEMultipleDragDrop";
	
    private static final String GEN_ACTION_TYPE_SHOW = "show";
    private static final String GEN_ACTION_TYPE_RESET = "reset";
    private static final String GEN_ACTION_TYPE_CHECK = "check";
    private static final String GEN_ACTION_TYPE_GETSCORE = "getScore";
    private static final String GEN_ACTION_TYPE_SUBMIT = "submit";
    
    /**
     * Event receiver for gestures
     */
    private LEMultipleDragDropEventWellListener _eventWell = null;
    
    /**
     * Map containing the drag item LayoutElements of the interaction
     */
    private HashMap<String, LayoutElement<?>> _leMap = null;
    
    /**
     * Map containing correspondance between id and actionZone
     */
    private HashMap<String, LayoutElement<?>> _leActionZoneMap = null;
    
    /**
     * Map containing all actionZone data from layouElement Description, for a fast look up
     */
    private HashMap<String, HashMap<String, ActionZoneDragItemData>> _dataMap = null;
    
    /**
     * List keeping track of the use of drop area and drag item
     */
    private List<ActionZoneDragItemData> _busyDataList = null;
    
    /**
     * List of SubmitResult for submit generic action
     */
    private List<SubmitResult> _submitResults = null;
    
    /**
     * Map containing the best answer for a given drag item, for 'show' generic action
     */
    private HashMap<String, String> _bestAnswerMap = null;
    
    /**
     * Position of each LayoutElement, when the bundle is loaded
     */
    private HashMap<String, Point> _startPositionsMap = null;
    
    public LEMultipleDragDrop(Context context) {
        super(context);
        
        _eventWell = new LEMultipleDragDropEventWellListener(this);
        _busyDataList = new ArrayList<ActionZoneDragItemData>();
        _submitResults = new ArrayList<SubmitResult>();
    }
    
    /**
     * Build map to lookUp the LayoutElements more easily
     */
    private void buildLEMap()
    {
        // init LE main map
        if (_leMap == null)
            _leMap = new HashMap<String, LayoutElement<?>>();
        else
            _leMap.clear();
        
        // init LE actionZone map
        if (_leActionZoneMap == null)
            _leActionZoneMap = new HashMap<String, LayoutElement<?>>();
        else
            _leActionZoneMap.clear();
        
        // init start position Map
        if (_startPositionsMap == null)
            _startPositionsMap = new HashMap<String, Point>();
        else
            _startPositionsMap.clear();
        
        // data lookUp map
        _dataMap = getLayoutElementDescription().getActionZonesDataMap().getMap();
        
        // all LayoutElements of this interaction
        HashMap<String, LayoutElement<?>> containerLEMap = getLayoutContainerParent().getChildrenCollection();
        
        // For each LayoutElement descrition in the layoutElement description dataMap
        for (String actionZoneId : _dataMap.keySet())
        {
            // if the corresponding datamap is not null.
            if (_dataMap.get(actionZoneId) != null)
            {
                // add the corresponding layoutElement to the Actionzone Map
                if (!_leActionZoneMap.containsKey(actionZoneId))
                    _leActionZoneMap.put(actionZoneId, containerLEMap.get(actionZoneId));
                
                // scan for LayoutElements
                for (String itemId : _dataMap.get(actionZoneId).keySet())
                {
                    // add them to main leMap
                    if (!_leMap.containsKey(itemId))
                    {
                        // An item listed under several zones is stored once. An id naming no
                        // child of the parent container is stored as null, with no start position.
                        _leMap.put(itemId, containerLEMap.get(itemId));
                        if (_leMap.get(itemId) == null)
                            continue;
                        
                        // init start position map, with same ids
                        Point leOrigin = _leMap.get(itemId).getBounds().origin;
                        // The origin is copied into a new Point because drags and animations later
                        // write to the element's bounds origin in place. Keeping the same object
                        // would make reset return items to wherever they last were.
                        _startPositionsMap.put(itemId, new Point(leOrigin.x, leOrigin.y));
                    }
                        
                }
            }
         }
    }
    
    /**
     * Build a map to find easily the best answers, for each LE, for 'showGenericAction'
     */
    private void buildShowMap()
    {
        if (_bestAnswerMap == null)
            _bestAnswerMap = new HashMap<String, String>();
        else
            _bestAnswerMap.clear();
     
        if (_dataMap != null && _leMap != null)
        {
            // for all actionZones
            for (String actionZoneId : _dataMap.keySet())
            {
                if (_dataMap.get(actionZoneId) != null)
                {
                    // for all dragItems
                    for (String itemId : _dataMap.get(actionZoneId).keySet())
                    {
                        if (_dataMap.get(actionZoneId).get(itemId) != null)
                        {
                            // if item already scanned
                            if (_bestAnswerMap.containsKey(itemId))
                            {
                                //check if the current score is higher
                                ActionZoneDragItemData data = _dataMap.get(actionZoneId).get(itemId);
                                
                                // The first zone met for an item, in HashMap order, is kept even
                                // if that pair is incorrect. A later zone replaces it only when
                                // its pair is correct and its score is strictly higher. Example:
                                // Z1 incorrect with 2, then Z2 correct with 5, then Z3 correct
                                // with 5 keeps Z2.
                                if (_bestAnswerMap.get(itemId) != null &&  data.isCorrect())
                                {
                                    // The stored value always comes from a non-null pair, so this
                                    // lookup finds the pair that is currently the best.
                                    double actualScore = _layoutElementDescription.getActionZonesDataMap().getActionZoneDragItemData(_bestAnswerMap.get(itemId), itemId).getScore();
                                    if (actualScore < data.getScore())
                                    {
                                        // put the new higher score
                                        _bestAnswerMap.put(itemId, actionZoneId);
                                    }
                                }
                            }
                            else
                            {
                                // if no corresponding dragItem in _bestAnswerMap, put a new entry item/actionZoneId
                                _bestAnswerMap.put(itemId, actionZoneId);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            Log.d(LOG_TAG, "Not initialized !");
        }
    }
    
    /**
     * Look for the touched LayoutElement in the interaction
     * @param screenCoords coordinates of the touch, in screen space
     * @return Id of the touched LayoutElement
     */
    public String findTouchedLE(Point screenCoords)
    {
        // The start value of 0 is never compared, because the first hit always sets both
        // variables.
        String nearestLE = null;
        double minSquareDistance = 0;
        
        for (Map.Entry<String, LayoutElement<?>> leEntry : _leMap.entrySet())
        {
            // Among the items whose gesture area holds the touch, the one whose center is nearest
            // wins. On equal distances the first one in HashMap order is kept. Returns null when
            // no item is hit or the map is empty.
            if (leEntry.getValue() != null && leEntry.getValue().getEventWellListener().isContainsGesture(screenCoords))
            {
                if (nearestLE == null)
                {
                    nearestLE = leEntry.getKey();
                    minSquareDistance = getSquareDistancePointLE(screenCoords, leEntry.getValue());
                }
                else
                {
                    double leDist = getSquareDistancePointLE(screenCoords, leEntry.getValue());
                    if (leDist < minSquareDistance)
                    {
                        nearestLE = leEntry.getKey();
                        minSquareDistance = leDist;
                    }
                }
            }
        }
        
        return nearestLE;
    }
    
    /**
     * Get the layoutElement Id, based on the leMap
     * @param le layoutElement to look for
     * @return id of this layoutElement or null if it is not found
     */
    public String getLEId(LayoutElement<?> le)
    {
        String id = null;
        // the layoutElement is find by its pointer !
        for (String itemId : _leMap.keySet())
        {
            // This compares by reference, so only the exact instance stored in _leMap matches.
            // Zones and other elements give null.
            if (le == _leMap.get(itemId))
            {
                id = itemId;
                break;
            }
        }
        
        return id;
    }
    
    /**
     * Get the square Euclidian distance between a point and the center of the layoutElement bounds
     * @param screenCoords coordinates to get the distance, in Screen space
     * @param le LayoutElement
     * @return square distance
     */
    public double getSquareDistancePointLE(Point screenCoords, LayoutElement<?> le)
    {
        // Squared distances rank points the same way as real distances, so no square root is
        // taken. Example: center (10,20) and touch (13,24) give 9 + 16 = 25.
        Point leCenter = le.getRectInScreenPhone().getCenter();
        double xSquare = leCenter.x - screenCoords.x;
        xSquare *= xSquare;
        
        double ySquare = leCenter.y - screenCoords.y;
        ySquare *= ySquare;
        
        return xSquare + ySquare;
    }

    /**
     * Set the position of a layoutElement in the parent Viewgroup bounds
     * @param le layoutElement
     */
    public void setLegalBounds(LayoutElement<?> le)
    {
        // This writes to the element's own bounds Rect in place and does not call updateBounds.
        // The left and top checks win over the right and bottom checks. Example: container x 0,
        // width 100, item width 50 at x 80 moves to x 50.
        Rect leBounds = le.getBounds();
        Rect thisBounds = getBounds();
        
        // test left
        if (leBounds.origin.x < thisBounds.origin.x)
            leBounds.origin.x = thisBounds.origin.x;
        // test right
        else if (leBounds.origin.x + leBounds.size.width > thisBounds.origin.x + thisBounds.size.width)
            leBounds.origin.x = (thisBounds.origin.x + thisBounds.size.width) - leBounds.size.width;
        
        // test top
        if (leBounds.origin.y < thisBounds.origin.y)
            leBounds.origin.y = thisBounds.origin.y;
        // test bottom
        else if (leBounds.origin.y + leBounds.size.height > thisBounds.origin.y + thisBounds.size.height)
            leBounds.origin.y = (thisBounds.origin.y + thisBounds.size.height) - leBounds.size.height;
    }

    /**
     * Called every time a dragItem collides with an actionZone drop
     * @param dragItem dragItem that collide with an actionZone
     * @param actionZoneId Id of the actionZone collided by the dragItem
     */
    public void onCollisionDetection(LayoutElement<?> dragItem, String actionZoneId)
    {
        // Actions run once per zone/item pair until that pair leaves the busy list. contains
        // relies on the equals of ActionZoneDragItemData. One item can be busy in several zones at
        // once.
        if (_dataMap.get(actionZoneId) != null)
        {
            // get the drag Item id
            String dragItemId = getLEId(dragItem);
            // get the corresponding description
            ActionZoneDragItemData data = _dataMap.get(actionZoneId).get(dragItemId);
            
            // if any data for this drag item & drop zone, and this pair is not already busy
            if (data != null && _busyDataList != null && !_busyDataList.contains(data))
            {
                // perform the actions defined for this drag item & drop zone
                performOnAveActions(data.getAveActionDescriptions());
                
                // add the current data to the busy list
                _busyDataList.add(data);
            }
        }
    }
    
    /**
     * Remove a drag item from the "busy" map
     * @param dragItem LayoutElement to remove from the map
     */
    public void removeInBusyMap(LayoutElement<?> dragItem)
    {
        String dragItemId = getLEId(dragItem);
        
        if (dragItemId != null)
            removeInBusyMap(dragItemId);
    }
    
    /**
     * Remove a drag item from the "busy" map
     * @param dragItemId Id of the LayoutElement to remove from the map
     */
    public void removeInBusyMap(String dragItemId)
    {
        ActionZoneDragItemData toRemove = null;
        
        // search for drag Item id in the busy list
        for (ActionZoneDragItemData data : _busyDataList)
        {
            // Only the first busy entry for this item is removed. Other zones the same item is
            // busy in stay listed.
            if (data.getDragItemId().contentEquals(dragItemId))
            {
                toRemove = data;
                break;
            }
        }
        
        if (toRemove != null)
            _busyDataList.remove(toRemove);
    }
    
    /**
     * Get the action zone touched by the drag item at the center
     * @param dragItem dragItem to test the collision
     * @return Actionzone Id in collision with the drag item set in parameter
     */
    public String getActionZoneCollided(LayoutElement<?> dragItem, ZoneType zoneType)
    {
        // A zone matches only when the pair for this item has the requested type. A zone with no
        // pair for the item counts as UNDEFINED, so it matches only an UNDEFINED request. The
        // item's center must lie inside the zone. The first match in HashMap order is returned.
        for (String actionZoneId : _leActionZoneMap.keySet())
        {
            ZoneType curType = ZoneType.UNDEFINED;
            
            if (_dataMap.get(actionZoneId) != null)
            {
                String dragItemId = getLEId(dragItem);
                
                if (_dataMap.get(actionZoneId).get(dragItemId) != null)
                    curType = _dataMap.get(actionZoneId).get(dragItemId).getZoneType();
            }
            // test the ActionZone type, and the position which must be inside the actionzone
            if (curType == zoneType && _leActionZoneMap.get(actionZoneId) != null && _leActionZoneMap.get(actionZoneId).getBounds().contains(dragItem.getBounds().getCenter()))
                    return actionZoneId;
        }
        
        return null;
    }
    
    /**
     * This returns the live map, not a copy. It is null until onLoad.
     */
    public HashMap<String, LayoutElement<?>> getLEMap()
    {
        return _leMap;
    }
    
    public void setFactorScale(double factor)
    {
        super.setFactorScale(factor);
        // The listener is flagged so its scale-dependent state is refreshed for the new factor.
        _eventWell.setScaleDirty();
    }

    @Override
    public void onPreload() {
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
    }

    /**
     * buildShowMap reads _dataMap and _leMap, so it must run after buildLEMap. Otherwise it only
     * logs "Not initialized".
     */
    @Override
    public void onLoad() {
        // build lookup map
        buildLEMap();
        // build show Generic Action Map
        buildShowMap();
    }

    @Override
    public void onStart() {
        // Removing before adding keeps a repeated onStart from registering the listener a second
        // time.
        EventWellLayout.getInstance(_parentLayoutContainer.getContext()).removeViewToReceiveEvents(_eventWell);
        EventWellLayout.getInstance(_parentLayoutContainer.getContext()).addViewToReceiveEvents(_eventWell);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUnload() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWell;
    }

    /**
     * Names are matched case-sensitively, and unknown names do nothing. "check" and "getScore" are
     * handled in the View overload.
     */
    public void executeGenAction(AveGenAction genericAction) {
        if (genericAction.getActionName().equals(GEN_ACTION_TYPE_SHOW))
            showAnswers();
        else if (genericAction.getActionName().equals(GEN_ACTION_TYPE_RESET))
            reset();
    }

    /**
     * Show all the best answer.
     * This action will replace every dragItem on their best actionZone
     */
    private void showAnswers()
    {
        // This does not clear the busy list. Each show animation adds its own pair when it ends.
        if (_bestAnswerMap != null && _leMap != null && _leActionZoneMap != null)
        {
            for (Map.Entry<String, String> entry : _bestAnswerMap.entrySet())
            {
                if (_leMap.get(entry.getKey()) != null && _leActionZoneMap.get(entry.getValue()) != null)
                {
                    LayoutElement<?> actionZone = _leActionZoneMap.get(entry.getValue());
                    LayoutElement<?> dragItem = _leMap.get(entry.getKey());
                    
                    // The item is centered on the zone's center. Example: zone center (200,150)
                    // and item 40x30 give origin (180,135).
                    Point toGo = new Point(actionZone.getBounds().getCenter().x - dragItem.getBounds().size.width/2, 
                                            actionZone.getBounds().getCenter().y - dragItem.getBounds().size.height/2);
                    
                    startShowAnimation(dragItem, toGo);
                }
            }
        }
        else
        {
            Log.d(LOG_TAG, "Not initialized !");
        }
    }
    
    /**
     * Reset each LayoutElement to their start Position
     */
    private void reset()
    {
        for (String dragItemId : _startPositionsMap.keySet())
        {
            LayoutElement<?> le = _leMap.get(dragItemId);
            
            if (le != null)
            {
                // The recorded start positions are multiplied by the current parent scale before
                // they are compared with the live bounds. Example: (100,40) at scale 1.5 gives
                // (150,60).
                @SuppressWarnings("deprecation")
                Point startPos  = new Point(_startPositionsMap.get(dragItemId).x * _parentScale,
                        _startPositionsMap.get(dragItemId).y * _parentScale);
                
                startResetAnimation(le, startPos);
            }
        }
        
        // reset busy List after animation started
        _busyDataList.clear();
    }

    /**
     * Start animation for 'reset' generic action
     * @param le LayoutElement to move
     * @param endPosition destination point of the animation
     */
    @SuppressWarnings("deprecation")
    private void startResetAnimation(final LayoutElement<?> le, final Point endPosition)
    {
    	// The offsets are relative to the current origin. The bounds themselves change only in
    	// onAnimationEnd, and gestures are blocked while the animation runs.
    	TranslateAnimation translateAnimation = new TranslateAnimation(0, (float)(endPosition.x - le.getBounds().origin.x), 0, (float)(endPosition.y - le.getBounds().origin.y));
        translateAnimation.setDuration(1000);
        translateAnimation.setFillEnabled(true);
        
        le.startAnimation(translateAnimation);
        
        // onAnimationStart is delivered on the first drawn frame, so a listener attached right
        // after startAnimation still receives it.
        le.getAnimation().setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                _eventWell.setBlockGesture(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                le.getBounds().origin.x = endPosition.x;
                le.getBounds().origin.y = endPosition.y;
                le.updateBounds();
                
                _eventWell.setBlockGesture(false);
            }
        });
    }
    
    /**
     * Start animation for 'show' generic action
     * @param le LayoutElement to move
     * @param endPosition final position of the layoutElement
     */
    @SuppressWarnings("deprecation")
    private void startShowAnimation(final LayoutElement<?> le, final Point endPosition)
    {
    	TranslateAnimation translateAnimation = new TranslateAnimation(0, (float)(endPosition.x - le.getBounds().origin.x), 0, (float)(endPosition.y - le.getBounds().origin.y));
        translateAnimation.setDuration(1000);
        translateAnimation.setFillEnabled(true);
        
        le.startAnimation(translateAnimation);
        
        le.getAnimation().setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                _eventWell.setBlockGesture(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                le.getBounds().origin.x = endPosition.x;
                le.getBounds().origin.y = endPosition.y;
                le.updateBounds();
                
                // When the move ends, the item is treated like a manual drop: its DROP zone
                // actions run and the pair becomes busy, so check and getScore count shown
                // answers.
                String collidedZoneId = getActionZoneCollided(le, ZoneType.DROP);
                if (collidedZoneId != null)
                    onCollisionDetection(le, collidedZoneId);
                
                _eventWell.setBlockGesture(false);
            }
        });
    }

    /**
     * Execute check generic action
     * Check answer, prepare correct count and question count variables
     * @param sender widget sending the generic action
     */
    private void check(View sender)
    {
        // Only an LEQuizz sender gets the counts; any other sender is ignored.
        if (sender instanceof LEQuizz)
            ((LEQuizz) sender).setCheckResult(getCorrectAnswersCount(), getQuestionsCount());
    }
    
    /**
     * Retrieve SubmitResults, prepare the results to build a list and send it to the sender listener.
     * @param sender widget sending the generic action
     */
    private void getScores(View sender)
    {
        // Results are rebuilt from the current busy list on every call.
        buildSubmitResults();
        
        if (sender instanceof LEQuizz)
        {
            for (SubmitResult submitRes : _submitResults)
            {
                ((LEQuizz)sender).addScoreToSubmit(submitRes);
            }
        }
    }
    
    /**
     * Whether the next submit should process score for a specific action zone
     * @param actionZoneId Action zone to test
     * @return true if the score for this actionZone should be returned on next call for generic action "getScore"
     */
    private boolean requireScore(String actionZoneId)
    {
        // Returns true as soon as one pair of the zone has a non-zero score, negative scores
        // included. A null pair leaves the flag as it is. A missing or empty zone gives false.
        boolean requireScore = false;
        
        if (_dataMap != null && _dataMap.get(actionZoneId) != null)
        {
            for (String dragItemId : _dataMap.get(actionZoneId).keySet())
            {
                ActionZoneDragItemData data = _dataMap.get(actionZoneId).get(dragItemId);
                if (data != null)
                {
                    if (data.getScore() != 0)
                        requireScore = true;
                    else
                        requireScore = false;
                }
                
                if (requireScore)
                    break;
            }
        }
        
        return requireScore;
    }
    
    /**
     * Get the count of actionZones which contain no incorrect dragItem
     * @return count of actionZones with correct answers
     */
    private int getCorrectAnswersCount()
    {
        // A zone with no busy pair counts as correct. Example: three zones, one holding an
        // incorrect item and one empty, give 2.
        int correctsAnswersCount = 0;
        
        // for each ActionZone
        for (String actionZoneId : _leActionZoneMap.keySet())
        {
            boolean isCorrect = true;
            // for each busyData
            for (ActionZoneDragItemData toCheck : _busyDataList)
            {
                // if the drop area contains this data
                if (toCheck.getActionZoneId().contentEquals(actionZoneId))
                {
                    // if it isn't correct
                    if (!toCheck.isCorrect())
                    {
                        isCorrect = false;
                    }
                }
            }
            
            if (isCorrect)
                correctsAnswersCount++;
        }
        
        return correctsAnswersCount;
    }
    
    /**
     * Get the count of ActionZone
     * @return count of action Zone, which represents the number of questions
     */
    private int getQuestionsCount()
    {
        // This counts every zone id with a non-null entry in the data map, even when no container
        // child was found for that id.
        return _leActionZoneMap.size();
    }

    @Override
    public void executeGenAction(View sender, AveGenAction genericAction) {
        
        // Names not handled here go to the single-argument overload.
        if (genericAction.getActionName().equals(GEN_ACTION_TYPE_CHECK))
            check(sender);
        else if (genericAction.getActionName().equals(GEN_ACTION_TYPE_GETSCORE))
            getScores(sender);
        else
            executeGenAction(genericAction);
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> actionData) {

    }

    /**
     * Build a new list of submitResult (all details), by scanning every busyData, and add it as a SubmitResult object
     */
    public void buildSubmitResults()
    {
        // The list is reused so its instance stays the same across calls.
        if (_submitResults != null)
            _submitResults.clear();
        else
            _submitResults = new ArrayList<SubmitResult>();
        
        for (String actionZoneId : _leActionZoneMap.keySet())
        {
            SubmitResult result = buildSubmitResult(actionZoneId);
            if (result != null)
                _submitResults.add(result);
        }
    }
    
    /**
     * Get the total of the positive scores for a given actionZone
     * @param actionZoneId Id of the actionZone to get the score
     * @return total score
     */
    private double getMaxScoreForActionZone(String actionZoneId)
    {
        // All positive scores of the zone are summed, correct or not. Example: 3, -1 and 2 give 5.
        double result = 0;
        
        if (_dataMap.get(actionZoneId) != null)
        {
            for (String dragItemId : _dataMap.get(actionZoneId).keySet())
            {
                ActionZoneDragItemData data = _dataMap.get(actionZoneId).get(dragItemId);
                
                if (data != null)
                {
                    if (data.getScore() > 0)
                        result += data.getScore();
                }
            }
        }
        
        return result;
    }
    
    /**
     * Build a submitresult for a given actionzone
     * @param actionZoneId Id of the ActionZone to get the result
     * @return SubmitResult object, to be used as generic action param
     */
    private SubmitResult buildSubmitResult(String actionZoneId)
    {
        SubmitResult result = null;
        
        // A zone id with no layout element gives null, and buildSubmitResults skips it.
        if (_leActionZoneMap.get(actionZoneId) != null)
        {
            result = new SubmitResult();
            // init results name for each dropZone
            result.setResultsNames("");
            
            // set the dropZone displayName's
            String name = _leActionZoneMap.get(actionZoneId).getLayoutElementDescription().getDisplayName();
            // An empty or null display name falls back to the zone id.
            if (!TextUtils.isEmpty(name))
                result.setDisplayName(name);
            else
                result.setDisplayName(actionZoneId);
            
            // scan each busyZone datas ( a pair of dragItem with correct or not score result )
            for (ActionZoneDragItemData busyZoneData : _busyDataList)
            {
                // Score adds up over the zone's busy pairs. isCorrect can only be turned false
                // here: once any placed pair is incorrect, it stays false.
                if (busyZoneData != null && busyZoneData.getActionZoneId().contentEquals(actionZoneId))
                {
                    // set the submitResult score
                    result.setScore(result.getScore() + busyZoneData.getScore());
                    // set if it is correct or not
                    result.setIsCorrect(result.isCorrect() && busyZoneData.isCorrect());
                    // prepare the new result name
                    String resultName = null;
                    
                    if (_leMap.get(busyZoneData.getDragItemId()) != null)
                        resultName = _leMap.get(busyZoneData.getDragItemId()).getLayoutElementDescription().getDisplayName();
                    
                    if (!TextUtils.isEmpty(resultName))
                    {
                        // Each name is prefixed with a space, so "", then A, then B give " A B".
                        // An item with no display name adds its id instead.
                        result.setResultsNames(result.getResultsNames() + " " + resultName);
                    }
                    else
                        result.setResultsNames(result.getResultsNames() + " " + busyZoneData.getDragItemId());
                }
                
            }
            
            // Set the total score of this Layoutelement, based on each dragItem
            result.setMaxScore(getMaxScoreForActionZone(actionZoneId));
            // This is true when any pair of the zone scores non-zero, even if nothing is dropped
            // on it.
            result.setRequireScore(requireScore(actionZoneId));
        }
        else
        {
            Log.d(LOG_TAG, "Error : actionZone " + actionZoneId + " not defined.");
        }
        
        return result;
    }

}
