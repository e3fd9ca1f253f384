package com.ralvavan.dp.reader.model.layoutelements.physics;

/**
 * A collision between physics bodies that triggers actions.
 */
public class PhysicsCollisionAction {
}
