/*
 * Slides one content view in and out of a FrameLayout panel, with an open flag kept apart from the
 * content's visibility. setState is the single path that changes state: it sets _open first, then
 * shows the content, runs an optional TranslateAnimation, and asks the parent to lay out again. On
 * a slide out, the content is set GONE only when the animation ends and the panel is still closed,
 * so a reopen during the slide keeps it visible. onMeasure narrows one axis by a ratio and
 * stretches the content across the sliding side. setState does nothing until setContentView has
 * given it a view.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A panel whose content view slides in from one side (setSlidingSide) when opened and out when
 * closed; it spans the panel across that side. Closed, the content is GONE and isShown() is
 * false, whatever the panel's own visibility.
 */
public class SlidingView extends FrameLayout {

    /**
     * Length of an animated open or close, in milliseconds.
     */
    private static final int SLIDE_DURATION = 250;

    protected View _contentView;
    private boolean _open;
    private int _slidingSide = Gravity.BOTTOM;
    /**
     * -1 narrows no axis, since onMeasure acts only on 0 and 1.
     */
    private int _contentSizeAxis = -1;
    private float _contentSizeRatio = 1f;

    public SlidingView(Context context) {
        super(context);
    }

    public void setContentView(View contentView) {
        if (_contentView != null) {
            removeView(_contentView);
        }
        _contentView = contentView;
        // New content takes the current state's visibility, so swapping content while closed keeps
        // it hidden.
        _contentView.setVisibility(_open ? VISIBLE : GONE);
        addView(_contentView);
    }

    /**
     * @param gravity Gravity.TOP, BOTTOM, LEFT or RIGHT
     */
    public void setSlidingSide(int gravity) {
        _slidingSide = gravity;
    }

    /**
     * The content takes at most that part of the space given along an axis (0: width, 1: height).
     */
    public void setContentSizeRatio(int axis, float ratio) {
        _contentSizeAxis = axis;
        _contentSizeRatio = ratio;
    }

    /**
     * Opens or closes at once.
     */
    public void setState(boolean open) {
        setState(open, false);
    }

    public void setState(boolean open, boolean animate) {
        setState(open, animate, true);
    }

    /**
     * @param reqGlasspaneLayout lay the parent out again once the content is shown or gone
     */
    public void setState(boolean state, boolean animate, boolean reqGlasspaneLayout) {
        if (_contentView == null) {
            return;
        }
        // With no change of state there is nothing to animate, but a closing call without
        // animation still forces GONE, so an unfinished slide out ends hidden at once.
        if (state == _open) {
            if (!state && !animate) {
                // Ends a slide out that is under way.
                _contentView.clearAnimation();
                _contentView.setVisibility(GONE);
            }
            return;
        }
        // _open is set before anything else, so a pending slide-out listener sees the new state
        // and does not hide content that was reopened.
        _open = state;
        _contentView.clearAnimation();
        if (state) {
            _contentView.setVisibility(VISIBLE);
        }
        if (animate) {
            // Worked case: BOTTOM gives vertical with outside 1, so opening slides from one full
            // content height below (1) to its place (0); TOP and LEFT use -1 to come from above or
            // from the left.
            boolean horizontal = _slidingSide == Gravity.LEFT || _slidingSide == Gravity.RIGHT;
            float outside = _slidingSide == Gravity.TOP || _slidingSide == Gravity.LEFT ? -1f : 1f;
            float from = state ? outside : 0f;
            float to = state ? 0f : outside;
            // RELATIVE_TO_SELF makes the values fractions of the content's own size, and only the
            // axis of the sliding side moves.
            Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, horizontal ? from : 0f, Animation.RELATIVE_TO_SELF,
                    horizontal ? to : 0f, Animation.RELATIVE_TO_SELF, horizontal ? 0f : from, Animation.RELATIVE_TO_SELF, horizontal ? 0f : to);
            slide.setDuration(SLIDE_DURATION);
            // Only a close gets a listener: GONE waits for the end of the slide so the slide can
            // be seen.
            if (!state) {
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!_open) {
                            _contentView.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            _contentView.startAnimation(slide);
        } else if (!state) {
            _contentView.setVisibility(GONE);
        }
        // The content's space changes between GONE and VISIBLE, so the parent may need to lay out
        // again.
        if (reqGlasspaneLayout && getParent() != null) {
            getParent().requestLayout();
        }
    }

    public void toggle() {
        // A toggle always animates.
        setState(!_open, true);
    }

    public void hide() {
        setState(false, false);
    }

    @Override
    public boolean isShown() {
        // When closed, the panel reports not shown even if its own visibility is VISIBLE.
        return _open && super.isShown();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Worked case: axis 0, ratio 0.5, width AT_MOST 800 gives AT_MOST 400; the mode is kept,
        // and UNSPECIFIED is left alone because its size sets no limit.
        if (_contentSizeAxis == 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * _contentSizeRatio), MeasureSpec.getMode(widthMeasureSpec));
        } else if (_contentSizeAxis == 1 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * _contentSizeRatio), MeasureSpec.getMode(heightMeasureSpec));
        }
        if (_contentView != null) {
            // The content fills the panel across its slide: a TOP or BOTTOM slide spans the width,
            // a LEFT or RIGHT slide spans the height.
            if (_slidingSide == Gravity.TOP || _slidingSide == Gravity.BOTTOM) {
                _contentView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            } else {
                _contentView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
