/*
 * Describes a drag-and-drop layout element as a table of settings per pairing: for each action
 * zone and drag item, one ActionZoneDragItemData records the zone type, a score, whether the
 * pairing is correct and the actions attached to it. Callers build entries with the nested data
 * class and store them through addData, which forwards to the ActionZonesDataMap created in the
 * constructor. Entries are read back by zone id and drag item id. ZoneType turns the integer zone
 * type read from XML into an enum constant.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LEMultipleDragDropDescription extends LayoutElementDescription
{
    private static final String LOG_TAG = "LEMultipleDragDrop";

    /**
     * The different types of ActionZones. These allow to distinguish “Drop” zones, from “Hoover” zones, and treat them accordingly
     */
    public static enum ZoneType
    {
        /** ActionZone of type not specified. */
        UNDEFINED(-1),

        /** ActionZone hoovered type. */
        HOOVER(0),

        /** ActionZone held type. */
        DROP(1);

        private int _value;

        private ZoneType(int rawValue)
        {
            this._value = rawValue;
        }

        /**
         * Returns the raw value of ZoneType.
         * 
         * @return
         */
        public int getRawValue()
        {
            return _value;
        }

        /**
         * Sets an integer value from the XML to ZoneType.
         * 
         * @param rawValue
         */
        public void setRawValue(int rawValue)
        {
            this._value = rawValue;
        }

        /**
         * Returns a ZoneType item matching the integer value from the XML.
         * 
         * @param xml
         * @return
         */
        public static ZoneType decodeXML(int xml)
        {
            // Starts from UNDEFINED, so any value other than 0 or 1 falls through to it; for
            // example decodeXML(1) gives DROP, while decodeXML(2) or decodeXML(-1) gives
            // UNDEFINED.
            ZoneType result = UNDEFINED;

            switch (xml)
            {
                case 0:
                    result = HOOVER;
                    break;

                case 1:
                    result = DROP;
                    break;

                default:
                    result = UNDEFINED;
                    break;
            }

            return result;
        }

    }

    /**
     * Non-static inner class, so an instance needs an enclosing LEMultipleDragDropDescription
     * (outer.new ActionZoneDragItemData()). Its own ids are not filled in by the map it is stored
     * in.
     */
    public class ActionZoneDragItemData
    {
        private static final String LOG_TAG = "ActionZoneDragItemData";

        private String _dragItemId = null;
        private String _actionZoneId = null;
        private ZoneType _type;
        private float _score;
        private boolean _isCorrect;
        private List<AveActionDescription> _aveActionDescriptions;

        public ActionZoneDragItemData()
        {
            // A fresh entry is an UNDEFINED zone with score 0 and marked incorrect, so an entry
            // read back without further setup scores nothing.
            this.setZoneType(ZoneType.UNDEFINED);
            this.setScore(0f);
            this.setCorrect(false);

            this._aveActionDescriptions = new ArrayList<AveActionDescription>();
        }

        public void setDragItemId(String id)
        {
            _dragItemId = id;
        }

        public String getDragItemId()
        {
            return _dragItemId;
        }

        public String getActionZoneId()
        {
            return _actionZoneId;
        }

        public void setActionZoneId(String actionZoneId)
        {
            _actionZoneId = actionZoneId;
        }

        public ZoneType getZoneType()
        {
            return _type;
        }

        public void setZoneType(ZoneType newType)
        {
            _type = newType;
        }

        public float getScore()
        {
            return _score;
        }

        public void setScore(float newScore)
        {
            _score = newScore;
        }

        public boolean isCorrect()
        {
            return _isCorrect;
        }

        public void setCorrect(boolean isCorrect)
        {
            _isCorrect = isCorrect;
        }

        public void addAveActionDescription(AveActionDescription action)
        {
            if (_aveActionDescriptions == null)
            {
                _aveActionDescriptions = new ArrayList<AveActionDescription>();
            }
            _aveActionDescriptions.add(action);
        }

        /**
         * Returns the live list, so changes a caller makes to it are seen by this entry.
         */
        public List<AveActionDescription> getAveActionDescriptions()
        {
            return _aveActionDescriptions;
        }

        public void setAveActionDescription(List<AveActionDescription> aveActionDescriptions)
        {
            // Keeps the existing list object, clearing and refilling it, so a list obtained
            // earlier from getAveActionDescriptions shows the new actions; the argument must not
            // be null, as both the copying constructor and addAll throw on null.
            if (_aveActionDescriptions == null)
            {
                this._aveActionDescriptions = new ArrayList<AveActionDescription>(aveActionDescriptions);
            }
            else
            {
                this._aveActionDescriptions.clear();
                this._aveActionDescriptions.addAll(aveActionDescriptions);
            }
        }

    }

    /**
     * Stores and retrieve a map of map of ActionZoneDataItems.<br/>
     * The structure is result[actionZoneId][dragItemId] = ActionZoneDataItem.
     * 
     */
    public class ActionZonesDataMap
    {
        private static final String LOG_TAG = "ActionZonesDataMap";

        /**
         * Outer key is the action zone id and inner key the drag item id; getMap hands out this
         * live structure, so edits made through it change the stored data.
         */
        private HashMap<String, HashMap<String, ActionZoneDragItemData>> _data = new HashMap<String, HashMap<String, ActionZoneDragItemData>>();

        public HashMap<String, HashMap<String, ActionZoneDragItemData>> getMap()
        {
            return _data;
        }

        public void addActionZoneDragItemData(String actionZoneId, String dragItemId, ActionZoneDragItemData zoneItemData)
        {
            if (_data == null)
            {
                _data = new HashMap<String, HashMap<String, ActionZoneDragItemData>>();
            }

            // The inner map is created the first time a zone id is seen, and a repeated pair
            // replaces the earlier entry: adding ("z1","d1",a) then ("z1","d1",b) leaves only b,
            // while ("z1","d2",c) sits beside it.
            if (!_data.containsKey(actionZoneId))
            {
                // The internal HasMap does not exist. Create it.
                _data.put(actionZoneId, new HashMap<String, ActionZoneDragItemData>());
            }
            // Now add our data
            _data.get(actionZoneId).put(dragItemId, zoneItemData);
        }

        public ActionZoneDragItemData getActionZoneDragItemData(String actionZoneId, String dragItemId)
        {
            // Returns null when the map is empty, the zone id is unknown or its inner map is
            // empty; otherwise it returns what the inner map holds for the drag item, which is
            // null for an unknown item.
            if (_data != null && !_data.isEmpty() && _data.get(actionZoneId) != null && !_data.get(actionZoneId).isEmpty())
            {
                return _data.get(actionZoneId).get(dragItemId);
            }
            return null;
        }
    }

    private ActionZonesDataMap _actionZonesDataMap;

    public LEMultipleDragDropDescription()
    {
        super();

        // Created once here and never replaced, so addData and getActionZonesDataMap always work
        // on the same map.
        _actionZonesDataMap = new ActionZonesDataMap();
    }

    public ActionZonesDataMap getActionZonesDataMap()
    {
        return _actionZonesDataMap;
    }

    public void addData(String actionZoneId, String dragItemId, ActionZoneDragItemData data)
    {
        _actionZonesDataMap.addActionZoneDragItemData(actionZoneId, dragItemId, data);
    }
}
