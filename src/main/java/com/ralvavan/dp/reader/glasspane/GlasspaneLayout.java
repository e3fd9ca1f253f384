/*
 * Stacks children vertically by the position in their LayoutParams. TOP views stack down from the
 * top edge, BOTTOM views stack up from the bottom edge, each at full width and its measured
 * height. Every CONTENT view fills the whole space left between them. Measuring mirrors layout:
 * bars are measured against the remaining height at most, then content gets exactly what remains.
 * GONE children are skipped in both passes, so hiding a bar hands its height to the content.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GlasspaneLayout extends ViewGroup {

    public static final boolean DEBUG = false;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public enum Position { TOP, BOTTOM, CONTENT }
        /**
         * Left null by the attribute constructor; onMeasure treats a null position as content.
         */
        Position _position;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height, Position pos) {
            super(width, height);
            _position = pos;
        }
    }

    public GlasspaneLayout(Context c) {
        super(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measurement takes the spec size for AT_MOST and EXACTLY specs, which becomes
        // the budget shared out below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int nbOfChildren = this.getChildCount();
        int contentRemainingHeight = this.getMeasuredHeight();
        List<View> contentList = new ArrayList<>();

        // First measure top and bottom views, store content for later and get content height
        for (int i = 0; i < nbOfChildren; i++) {
            View child = this.getChildAt(i);
            LayoutParams childParams = (LayoutParams) child.getLayoutParams();

            // GONE children are skipped, as onLayout skips them, so they take no height from content.
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (childParams != null && childParams._position != LayoutParams.Position.CONTENT) {
                // measureChild combines these parent specs with the child's own params, so a
                // WRAP_CONTENT bar gets at most the remaining height.
                measureChild(child, MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentRemainingHeight, MeasureSpec.AT_MOST));
                // For example, a height of 1000 with a 120 top bar and a 200 bottom bar leaves
                // 680, which every content view is measured to exactly.
                contentRemainingHeight -= child.getMeasuredHeight();

            } else {
                contentList.add(child);

            }
        }

        // Then measure content views with remaining height
        if ((contentList.size() > 0) && (contentRemainingHeight > 0)) {

            for (View child : contentList) {
                child.measure(MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentRemainingHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int nbOfChildren = this.getChildCount();
        // Coordinates are relative to this view, so the content area starts as the full 0 to b - t
        // span.
        int contentTop = 0, contentBottom = b - t;
        int contentRemainingHeight = this.getMeasuredHeight();
        List<View> contentList = new ArrayList<>();

        // Arrange top of view and bottom views from top to bottom
        // Content is stored and layout computed subsequently.
        for (int i = 0; i < nbOfChildren; i++) {
            View child = this.getChildAt(i);

            if (child.getVisibility() != GONE) {
                LayoutParams childParams = (LayoutParams) child.getLayoutParams();
                int childTop = 0, childBottom = 0;
                // The clamp keeps bars inside the space left; for example, a bar measured at 80
                // with 50 remaining is laid out 50 tall.
                int childHeight = Math.min(child.getMeasuredHeight(), contentRemainingHeight);

                switch (childParams._position) {
                    case TOP:
                        childTop = contentTop;
                        childBottom = contentTop + childHeight;
                        contentTop += childHeight;
                        contentRemainingHeight -= childHeight;
                        break;

                    case BOTTOM:
                        childTop = contentBottom - childHeight;
                        childBottom = contentBottom;
                        contentBottom -= childHeight;
                        contentRemainingHeight -= childHeight;
                        break;

                    case CONTENT:
                        contentList.add(child);
                        break;
                }

                if (childParams._position != LayoutParams.Position.CONTENT) {
                    child.layout(0, childTop, r - l, childBottom);
                }
            }
        }

        // Then layout content views with remaining height
        if ((contentList.size() > 0) && (contentTop < contentBottom)) {
            for (View child : contentList) {
                child.layout(0, contentTop, r - l, contentBottom);
            }
        }
    }

    /**
     * Adds the view unchanged, keeping the layout params its caller set.
     */
    void addConfiguredView(View myBar) {
        addView(myBar);
    }

    void addGenericView(View myBar, LayoutParams.Position pos) {
        // Generic bars span the full width and wrap their height at the chosen edge.
        myBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, pos));
        myBar.setBackgroundColor(0x99000000);
        addConfiguredView(myBar);
    }

    void addGenericView(View myBar, boolean onTop) {
        addGenericView(myBar, onTop ? LayoutParams.Position.TOP : LayoutParams.Position.BOTTOM);
    }
}
