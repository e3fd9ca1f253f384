package com.ralvavan.dp.reader.model.layoutelements.physics;

/**
 * A shape of a physics body.
 */
public class PhysicsShape {
}
