/*
 * Builds one tappable thumbnail cell per article in the constructor and never rebuilds, so the
 * article count is fixed at that point. A child's position and its article index map both ways
 * through the same right-to-left reversal. The click listeners capture that mapping and
 * isAtArticle recomputes it, so the two must stay in step. A tap reports its article to the single
 * listener set by setBrowseBarListener, while isAtArticle, called from outside, frames the current
 * article.
 */
package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.utils.Pixels;

import java.io.File;

/**
 * A strip of the articles, each shown by its first page's thumbnail (the first of a spread's),
 * in reading order (right to left for such documents); the current article is framed. A tap on
 * one goes to its listener.
 */
public class SpreadBar extends HorizontalScrollView {

    public interface BrowseBarListener {
        void onBrowseBarArticleSelected(int articleIndex);
    }

    private final LinearLayout _cells;
    /**
     * Kept so isAtArticle can undo the order the cells were added in.
     */
    private final boolean _rightToLeft;
    private BrowseBarListener _listener;

    public SpreadBar(Context context, AVEDocument doc, SpreadBarDescription description, boolean rightToLeft) {
        super(context);
        _rightToLeft = rightToLeft;
        setBackgroundColor(0x99000000);
        _cells = new LinearLayout(context);
        addView(_cells, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        int padding = Pixels.convertDipsToPixels(context, 3);
        int count = doc.getArticles().size();
        for (int i = 0; i < count; i++) {
            // When right to left, child i shows article count-1-i: with 5 articles, child 0 is
            // article 4 and child 4 is article 0.
            final int article = rightToLeft ? count - 1 - i : i;
            AsyncImageView cell = new AsyncImageView(context, R.drawable.afdpreader_default_cover);
            cell.setAdjustViewBounds(true);
            cell.setPadding(padding, padding, padding, padding);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be set after construction or never set; taps made while it
                    // is null are dropped.
                    if (_listener != null) {
                        _listener.onBrowseBarArticleSelected(article);
                    }
                }
            });
            // Page 0 is the article's first page. The cell keeps the default cover when there is
            // neither a thumbnail nor a preview path.
            Page page = doc.getPage(context, article, 0);
            String path = page != null ? page.getThumbnailFilePath() : null;
            if (TextUtils.isEmpty(path) && page != null) {
                path = page.getPreviewFilePath();
            }
            if (!TextUtils.isEmpty(path)) {
                // Only the text before the first semicolon is used as the file path, so a value of
                // a;b loads a.
                cell.setImageFile(new File(path.split(";")[0]));
            }
            _cells.addView(cell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBrowseBarListener(BrowseBarListener listener) {
        _listener = listener;
    }

    /**
     * Frames that article's cell, and scrolls it into the middle.
     */
    public void isAtArticle(int articleIndex) {
        int count = _cells.getChildCount();
        for (int i = 0; i < count; i++) {
            // Uses the same reversal as the constructor, so child index and article number agree.
            int article = _rightToLeft ? count - 1 - i : i;
            View cell = _cells.getChildAt(i);
            cell.setSelected(article == articleIndex);
            cell.setBackgroundColor(article == articleIndex ? Color.WHITE : Color.TRANSPARENT);
            if (article == articleIndex) {
                final View current = cell;
                // Posted so the scroll runs after layout, once the cell's position and the widths
                // are known.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Centres the cell, then clamps to the scroll range. With a 300 px view,
                        // 1000 px of cells and a 100 px cell at left 50, the target 50 - 100 = -50
                        // clamps to 0. The same cell at left 950 gives 850, which clamps to 700.
                        int x = Math.max(0, Math.min(_cells.getWidth() - getWidth(), current.getLeft() - (getWidth() - current.getWidth()) / 2));
                        if (x != getScrollX()) {
                            smoothScrollTo(x, 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * What View does when the bar is attached, without what a subclass adds.
     */
    protected void superclassOnAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
