/*
 * Holds the description of one physics object for a layout element: ids, flags, pose, size,
 * physics tuning values, its JBox2D Body and its shapes. Apart from the shape list, each member is
 * a plain field behind a getter and setter, so the class computes nothing and keeps no rule
 * between fields. Point values are kept by reference, so a caller that mutates a point it passed
 * in or got back changes this body's state.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;

public class PhysicsBody {

    private int _filterList;
    private int _collisionType;
    private float _angle;               // Initial angle of drawing
    private float _previousAngle;
    private float _gravityScale;
    private float _linearDamping;
    private PointF _pos;
    private PointF _posOrigin;
    private PointF _posPrevious;
    private Point _size;
    private Point _offSetBrush;
    /**
     * Setting null here matches the default the other String fields get, so every id and the name
     * stay null until their setter is called.
     */
    private String _idImg = null;

    /**
     * The JBox2D body this description maps to; it stays null until setBody is called, since the
     * constructor does not create one.
     */
    private Body _body;
    private List<PhysicsShape> _shapeList;   // Liste contenant toutes les Shape du Body

    private boolean _isEnable;
    private boolean _wasEnable;
    private boolean _isDraggable;
    private boolean _isDropable;
    private boolean _isBullet;
    private boolean _isStatic;
    private boolean _isInside;
    private boolean _gestureEnd;
    private boolean _fixedRot;

    private String _idDraw;
    private String _idBody;
    private String _bodyName;

    /**
     * Allocates every point and the shape list up front, so getPos, getSize, getPosOrigin,
     * getPosCurrent, getOffSetBrush and getShapeList return non-null objects until a setter
     * replaces one with null.
     */
    public PhysicsBody() {
        _pos = new PointF();
        _size = new Point();
        _posOrigin = new PointF();
        _posPrevious = new PointF();
        _offSetBrush = new Point();

        _shapeList = new ArrayList<>();
    }

    public int getFilterList() {
        return _filterList;
    }
    public void setFilterList(int filterList) {
        this._filterList = filterList;
    }
    public int getCollisionType() {
        return _collisionType;
    }
    public void setCollisionType(int collisionType) {
        this._collisionType = collisionType;
    }
    public boolean isStatic() {
        return _isStatic;
    }
    public void setStatic(boolean isStatic) {
        this._isStatic = isStatic;
    }
    public float getPreviousAngle() {
        return _previousAngle;
    }
    public void setPreviousAngle(float _previousAngle) {
        this._previousAngle = _previousAngle;
    }
    public boolean isDraggable() {
        return _isDraggable;
    }
    public void setDraggable(boolean isDraggable) {
        this._isDraggable = isDraggable;
    }
    public boolean isDropable() {
        return _isDropable;
    }
    public void setDropable(boolean _isDropable) {
        this._isDropable = _isDropable;
    }
    public boolean isBullet() {
        return _isBullet;
    }
    public void setBullet(boolean isBullet) {
        this._isBullet = isBullet;
    }
    public boolean isGestureEnd() {
        return _gestureEnd;
    }
    public void setGestureEnd(boolean gestureEnd) {
        this._gestureEnd = gestureEnd;
    }
    public boolean isInside() {
        return _isInside;
    }
    public void setInside(boolean _isInside) {
        this._isInside = _isInside;
    }
    public boolean isEnable() {
        return _isEnable;
    }
    public void setEnable(boolean isEnable) {
        this._isEnable = isEnable;
    }
    public boolean isWasEnable() {
        return _wasEnable;
    }
    public void setWasEnable(boolean wasEnable) {
        this._wasEnable = wasEnable;
    }
    public boolean isFixedRot() {
        return _fixedRot;
    }
    public void setFixedRot(boolean fixedRot) {
        this._fixedRot = fixedRot;
    }
    public String getIdBody() {
        return _idBody;
    }
    public void setIdBody(String _idBody) {
        this._idBody = _idBody;
    }
    public String getIdImg() {
        return _idImg;
    }
    public void setIdImg(String _idImg) {
        this._idImg = _idImg;
    }
    public String getIdDraw() {
        return _idDraw;
    }
    public void setIdDraw(String _idDraw) {
        this._idDraw = _idDraw;
    }
    public float getAngle() {
        return _angle;
    }
    public void setAngle(float angle) {
        this._angle = angle;
    }
    public float getGravityScale() {
        return _gravityScale;
    }
    public void setGravityScale(float _gravityScale) {
        this._gravityScale = _gravityScale;
    }
    public float getLinearDamping() {
        return _linearDamping;
    }
    public void setLinearDamping(float _linearDamping) {
        this._linearDamping = _linearDamping;
    }
    public PointF getPos() {
        return _pos;
    }
    /**
     * Stores the given reference without copying it, so later changes the caller makes to that
     * PointF show up here; null is accepted.
     */
    public void setPos(PointF _pos) {
        this._pos = _pos;
    }
    public Point getSize() {
        return _size;
    }
    public void setSize(Point _size) {
        this._size = _size;
    }
    public PointF getPosOrigin() {
        return _posOrigin;
    }
    public void setPosOrigin(PointF _posOrigin) {
        this._posOrigin = _posOrigin;
    }
    /**
     * Reads the _posPrevious field; there is no separate current-position field, and this pair of
     * accessors is the only way to reach that value.
     */
    public PointF getPosCurrent() {
        return _posPrevious;
    }
    public void setPosCurrent(PointF posCurrent) {
        this._posPrevious = posCurrent;
    }
    public Point getOffSetBrush() {
        return _offSetBrush;
    }
    public void setOffSetBrush(Point _offSetBrush) {
        this._offSetBrush = _offSetBrush;
    }
    public Body getBody() {
        return _body;
    }
    public void setBody(Body body) {
        this._body = body;
    }
    /**
     * Returns the internal list itself, so a caller adding or removing shapes through it changes
     * this body directly.
     */
    public List<PhysicsShape> getShapeList() {
        return _shapeList;
    }
    public void addToShapeList(PhysicsShape shape) {
        this._shapeList.add(shape);
    }
    /**
     * Empties the existing list and copies the entries in, so the list object stays the same and
     * references taken from getShapeList see the new content. Passing the list that getShapeList
     * returned leaves it empty, because it is cleared before the copy; a null argument throws a
     * NullPointerException after the clear.
     */
    public void setShapeList(List<PhysicsShape> shapeList) {
        this._shapeList.clear();
        this._shapeList.addAll(shapeList);
    }
    public String getBodyName() {
        return _bodyName;
    }
    public void setBodyName(String _bodyName) {
        this._bodyName = _bodyName;
    }

}
