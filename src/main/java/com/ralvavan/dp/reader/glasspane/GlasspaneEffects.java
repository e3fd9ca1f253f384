/*
 * Adds alpha fades to the glasspane layout and ties visibility to them. The view starts GONE,
 * becomes VISIBLE and enabled when a fade-in starts, and becomes GONE and disabled when a fade-out
 * ends. Each start and end is reported through dispatchFadeIn or dispatchFadeOut, with a flag that
 * is true at the start and false at the end, for subclasses to override.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

@SuppressLint("ViewConstructor")
public class GlasspaneEffects extends GlasspaneLayout implements Animation.AnimationListener {

    /**
     * Both animations are single reused instances, and the listener callbacks tell them apart by
     * identity.
     */
    Animation _fadeIn = new AlphaAnimation(0, 1);
    Animation _fadeOut = new AlphaAnimation(1, 0);

    public GlasspaneEffects(Context context) {
        super(context);
        configureAnimations();
        this.setVisibility(GONE);
    }

    private void configureAnimations() {
        //	Configure animations - duration etc.

        _fadeIn.setDuration(250);
        _fadeIn.setAnimationListener(this);
        _fadeOut.setDuration(250);
        _fadeOut.setAnimationListener(this);
    }


    //	Toggles visibility with a fade animation

    public void toggleVisibility() {
        // An INVISIBLE view is left unchanged.
        if (this.getVisibility() == GONE)
            startFadeAnimation(true);
        else if (this.getVisibility() == VISIBLE)
            startFadeAnimation(false);
    }

    public void startFadeAnimation(boolean goIn) {
        // A fade-in starts only from GONE. A VISIBLE view takes the fade-out branch whatever goIn
        // is, and an INVISIBLE view does nothing.
        if (goIn && (this.getVisibility() == GONE)) {
            // Clears any running fade so the new one starts from its own first frame.
            this.clearAnimation();
            this.startAnimation(_fadeIn);
        } else if (this.getVisibility() == VISIBLE) {
            this.clearAnimation();
            this.startAnimation(_fadeOut);
        }
    }

    public void dispatchFadeIn(boolean fadeStart) {
    }

    public void dispatchFadeOut(boolean fadeStart) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        if (animation == _fadeIn)
            dispatchFadeIn(false);
        if (animation == _fadeOut) {
            // The view is made GONE before dispatching, so subclass handlers such as Glasspane's
            // see it as hidden.
            this.setVisibility(GONE);
            this.setEnabled(false);
            dispatchFadeOut(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == _fadeIn) {
            dispatchFadeIn(true);
            // Listeners are told before the view becomes VISIBLE.
            this.setVisibility(VISIBLE);
            this.setEnabled(true);
        } else if (animation == _fadeOut)
            dispatchFadeOut(true);
    }
}
