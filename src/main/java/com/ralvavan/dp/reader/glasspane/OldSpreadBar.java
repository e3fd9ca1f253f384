/*
 * Builds, once, the bottom browse bar that shows the document's spreads and keeps it in step with
 * the reader. initView creates the bar from the browse bar description of the document's best
 * layout and makes the hosting ReaderActivity its browse listener. Position changes are passed to
 * the bar as an article index. The first fade-in forces one extra layout pass.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.utils.Pixels;

public class OldSpreadBar extends Glasspane.GlasspaneBar {

    protected SpreadBar _spreadBar;
    protected boolean _firstBoot;

    public OldSpreadBar(@NonNull Glasspane glasspane) {
        super(glasspane, Glasspane.FEATURE_BROWSE, Glasspane.GROUP_DEFAULT);
    }

    @Override
    @NonNull
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc, @NonNull ReaderView readerView) {
        // Built only on the first call; later calls return the existing bar.
        if (_spreadBar == null) {
            // The layout's browse bar is assumed to be a SpreadBarDescription; the cast throws if
            // it is another kind, but a null value passes.
            SpreadBarDescription spreadBarDescription = (SpreadBarDescription) doc.getBestLayout(context).getBrowseBar();

            // The description is passed on even when it is null; only the height below falls back
            // to a default in that case.
            _spreadBar = new SpreadBar(context, doc, spreadBarDescription, doc.isRightToLeftMode()) {

                @Override
                protected void onAttachedToWindow() {
                    super.superclassOnAttachedToWindow();
                }
            };


            // The height is the description's height in dips, or 44 when there is no description.
            int systemBrowsebarHeight = 44;
            if (spreadBarDescription != null) {
                systemBrowsebarHeight = spreadBarDescription.getHeight();
            }

            int heightInPixels = Pixels.convertDipsToPixels(context, systemBrowsebarHeight);
            _spreadBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(heightInPixels, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.BOTTOM));
            // The context must be a ReaderActivity, which receives the bar's browse events.
            _spreadBar.setBrowseBarListener((ReaderActivity) context);
        }

        return _spreadBar;
    }

    @Override
    public View getView() {
        return _spreadBar;
    }

    @Override
    public void onNewDocumentPosition(int articleIndex, int pageIndex) {
        // Only the article index is forwarded; the page index is ignored.
        _spreadBar.isAtArticle(articleIndex);
    }

    @Override
    public void onFadeIn(boolean animationEnabled) {
        super.onFadeIn(animationEnabled);

        // Request a new layout on the first fade-in only
        if (!_firstBoot) {
            // _firstBoot starts false, so only the first fade-in requests a layout and then sets
            // the flag.
            _spreadBar.requestLayout();
            _firstBoot = true;
        }
    }
}
