/*
 * Holds the settings of a physics scene element: its bodies, gravity, world id, the maze,
 * drag-and-drop, accelerometer and debug flags, the background color and a start bounce size, plus
 * the collision actions. Actions triggered by collisions go into the separate
 * LEActionConcentratorDescription held in _action, which addAction fills, not into the
 * concentrator this class itself extends. This object owns the body and collision lists: their
 * setters copy entries into the existing lists, and the getters return those live lists.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsDebugView;

import java.util.ArrayList;
import java.util.List;

public class LEPhysicsLightDescription extends LEActionConcentratorDescription<PhysicsCollisionAction> {

	private static final long serialVersionUID = 5508007353944827938L;

	private List<PhysicsBody> _bodyList = new ArrayList<PhysicsBody>();
	private float _gravity;
	private String _idWorld;
	private boolean _isMaze = false;
	private boolean _accelerometer;
	/**
	 * Starts as an empty concentrator so addAction works before any setAction; after setAction,
	 * later addAction calls go to the replacing object.
	 */
	private LEActionConcentratorDescription<PhysicsCollisionAction> _action = new LEActionConcentratorDescription<PhysicsCollisionAction>();
	private List<PhysicsCollisionAction> _collisionList = new ArrayList<PhysicsCollisionAction>();
	private boolean _isDebugActivated;
	private PhysicsDebugView _debugView;
	private String _backGroundColor;
	private boolean _isDragNDrop;
	private float _startBounceSize = 0.7f;

	public LEActionConcentratorDescription<PhysicsCollisionAction> getAction() {
		return _action;
	}

	public boolean isMaze() {
		return _isMaze;
	}

	public void setIsMaze(boolean isMaze) {
		this._isMaze = isMaze;
	}

	public void setAction(LEActionConcentratorDescription<PhysicsCollisionAction> _action) {
		this._action = _action;
	}

	public void addAction(PhysicsCollisionAction coli, List<AveActionDescription> list) {
		this._action.addAveActionsList(coli, list);
	}

	public boolean isDebugActivate() {
		return _isDebugActivated;
	}

	public void setDebugActivate(boolean _isDebug) {
		this._isDebugActivated = _isDebug;
	}

	public PhysicsDebugView getDebugView() {
		return _debugView;
	}

	public void setDebugView(PhysicsDebugView _debugView) {
		this._debugView = _debugView;
	}

	public List<PhysicsCollisionAction> getCollisionList() {
		return _collisionList;
	}

	public void setCollisionList(List<PhysicsCollisionAction> element) {
		// Clears and refills the same list object, so a list obtained earlier from
		// getCollisionList reflects the new contents; element must not be null.
		_collisionList.clear();
		_collisionList.addAll(element);
	}

	public boolean isDragNDrop() {
		return _isDragNDrop;
	}

	public void setIsDragNDrop(boolean isDragNDrop) {
		this._isDragNDrop = isDragNDrop;
	}

	public boolean isAccelerometer() {
		return _accelerometer;
	}

	public List<PhysicsBody> getBodyList() {
		return _bodyList;
	}

	public void setBodyList(List<PhysicsBody> _bodyList) {
		this._bodyList.clear();
		this._bodyList.addAll(_bodyList);
	}

	public PhysicsBody getBodyFromKey(String keyId) {
		PhysicsBody b = null;

		if (keyId != null) {
			// Linear search that stops at the first body whose getIdImg equals keyId ignoring
			// case, skipping bodies with a null id. With bodies "Ball" then "ball", key "BALL"
			// returns the first; a null key or no match returns null.
			for (int i = 0; i < _bodyList.size() && b == null; i++) {
				if (_bodyList.get(i).getIdImg() != null && _bodyList.get(i).getIdImg().equalsIgnoreCase(keyId))
					b = _bodyList.get(i);
				else
					b = null;
			}
		}
		return b;
	}

	public float getGravity() {
		return _gravity;
	}

	public void setGravity(float _gravity) {
		this._gravity = _gravity;
	}

	public String getIdWorld() {
		return _idWorld;
	}

	public void setIdWorld(String _idWorld) {
		this._idWorld = _idWorld;
	}

	public void addToCollisionList(PhysicsCollisionAction cA) {
		_collisionList.add(cA);
	}

	public void addBody(PhysicsBody b) {
		_bodyList.add(b);
	}

	public void setAccelerometer(boolean a) {
		_accelerometer = a;
	}

	/**
	 * Reads the same flag as isAccelerometer.
	 */
	public boolean getAccelerometer() {
		return _accelerometer;
	}

	/**
	 * Shape of the physicObject
	 * 
	 */
	public enum ShapeType {
		/**
		 * Circle Object
		 */
		CIRCLE(1), /**
		 * Square Object
		 */
		SQUARE(2);

		private int _value;

		private ShapeType(int value) {
			_value = value;
		}

		public int getRawValue() {
			return _value;
		}

		public static ShapeType decodeShape(int value) {
			// Any value other than 2 decodes to CIRCLE, so decodeShape(1) and decodeShape(0) both
			// give CIRCLE.
			ShapeType result = CIRCLE;
			switch (value) {
			case 2:
				result = SQUARE;
				break;

			default:
				result = CIRCLE;
				break;
			}
			return result;
		}

	}

	public String getBGroundColor() {
		return _backGroundColor;
	}

	public void setBGroundColor(String bgColor) {
		this._backGroundColor = bgColor;
	}

	public float getStartBounceSize() {
		return _startBounceSize;
	}

	public void setStartBounceSize(float mazeContact) {
		this._startBounceSize = mazeContact;
	}

}
