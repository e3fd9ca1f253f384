/*
 * Bare Android View subclass built from a Context; it overrides no drawing, so it draws as a plain
 * View.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.content.Context;
import android.view.View;

/**
 * A view drawing the physics world for debugging.
 */
public class PhysicsDebugView extends View {

    public PhysicsDebugView(Context context) {
        super(context);
    }
}
