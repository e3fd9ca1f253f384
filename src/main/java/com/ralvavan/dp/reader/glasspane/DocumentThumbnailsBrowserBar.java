/*
 * Builds the thumbnail browse bar for the glasspane. On the first initView it creates a
 * DocumentThumbnailsBrowserView and feeds it an anonymous implementation. That implementation
 * answers article, page, spread and thumbnail queries straight from the AVEDocument and forwards
 * taps to the ReaderView. The bar goes at the top or bottom according to the glasspane's browse
 * bar description, is mirrored for right-to-left documents, and gets gaps and a scroll duration
 * when that description is a stack bar. Glasspane callbacks for fades, position changes and
 * feature requests are then relayed to the view.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.utils.widgets.LayoutDirectionCompat;

public class DocumentThumbnailsBrowserBar extends Glasspane.GlasspaneBar {

	/**
	 * Created by initView and reused afterwards. setFeatureState, toggleBarState and getBarState
	 * use it without a null check, so initView must have run before them.
	 */
	DocumentThumbnailsBrowserView _browserBarView;

	public DocumentThumbnailsBrowserBar(Glasspane parent) {
		super(parent, Glasspane.FEATURE_BROWSE, Glasspane.GROUP_DEFAULT);
	}

	@Override
	@NonNull
	public View initView(@NonNull final Context context, String issueID, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
		// Later calls return the same view, so placement and configuration happen only once.
		if (_browserBarView == null) {
			BrowseBarDescription descr = getGlasspane().getBrowseBarDescription();
			// Bar position 1 places the stack bar at the top
			boolean top = descr != null && descr instanceof StackBarDescription && ((StackBarDescription) descr).getBarPosition() == 1;
			_browserBarView = new DocumentThumbnailsBrowserView(context, buildImpl(context, issueID, doc, readerView), top, Integer.MIN_VALUE);
			if (doc.isRightToLeftMode())
				_browserBarView.setBrowserLayoutDirection(LayoutDirectionCompat.Directions.RTL);

			GlasspaneLayout.LayoutParams.Position position = top ? GlasspaneLayout.LayoutParams.Position.TOP : GlasspaneLayout.LayoutParams.Position.BOTTOM;
			_browserBarView.setLayoutParams(new GlasspaneLayout.LayoutParams(GlasspaneLayout.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.WRAP_CONTENT, position));

			if (descr != null && descr instanceof StackBarDescription) {
				// A scroll deceleration of 0 selects a duration of 800, and any other value
				// selects 500.
				int scrollDuration = ((StackBarDescription) descr).getScrollDeceleration() == 0 ? 800 : 500;
				_browserBarView.configure(((StackBarDescription) descr).getArticleGap(), ((StackBarDescription) descr).getPageGap(), scrollDuration);
			}
		}
		return _browserBarView;
	}

	private DocumentThumbnailsBrowserImplementation buildImpl(final Context context, String issueID, final AVEDocument doc, final ReaderView readerView) {
		return new DocumentThumbnailsBrowserImplementation() {
			@Override
			public void goToPageInArticle(int articleIdx, int pageIdx) {
				readerView.goToPageInArticle(articleIdx, pageIdx);
				// Navigation is followed by a visibility toggle, so picking a thumbnail while the
				// pane is shown starts closing it, or starts a group switch when a desired group
				// is set.
				getGlasspane().toggleVisibility();
			}

			@Override
			public void goToPageInSpreadInArticle(int articleIdx, int spreadIdx, int pageIdx) {
				readerView.goToPageInSpreadInArticle(articleIdx, spreadIdx, pageIdx, null, true);
				getGlasspane().toggleVisibility();
			}

			@Override
			public int getArticleCount() {
				return doc.getArticles().size();
			}

			@Override
			public int getArticlePageCount(int articleIdx) {
				return doc.getArticle(articleIdx).getNbrTotalScreen();
			}

			@Override
			public int getSpreadPageCount(int articleIdx, int spreadIdx) {
				// The cast requires the page at spreadIdx to be a Spread, so callers are expected
				// to check isSpread first.
				Spread spread = (Spread) doc.getPage(context, articleIdx, spreadIdx);
				return spread.getPages().size();
			}

			@Override
			public boolean isSpread(int articleIdx, int pageIdx) {
				return doc.getPage(context, articleIdx, pageIdx) instanceof Spread;
			}

			@Override
			public String getPageThumbPath(int articleIdx, int pageIdx) {
				Page page = doc.getPage(context, articleIdx, pageIdx);
				String thumbPath = page.getThumbnailFilePath();
				// Falls back to the preview path when the thumbnail path is null or empty; the
				// result can still be null or empty.
				if (TextUtils.isEmpty(thumbPath))
					thumbPath = page.getPreviewFilePath();
				return thumbPath;
			}

			@Override
			public int countVerticalPages() {
				int nbrTotalVerticalPages = 0;
				// Each article adds its screens beyond the first. For example, articles of 3, 1
				// and 4 screens give 2 + 0 + 3 = 5.
				for (int i = 0; i < doc.getArticles().size(); i++)
					nbrTotalVerticalPages += doc.getArticle(i).getNbrTotalScreen() - 1;
				return nbrTotalVerticalPages;
			}

			@Override
			public boolean isDocumentInLinearPagingMode() {
				return doc.getPagingMode() == 1;
			}

			@Override
			public boolean needsPageArrows() {
				BrowseBarDescription descr = getGlasspane().getBrowseBarDescription();
				return descr != null && descr instanceof SpreadBarDescription && ((SpreadBarDescription) descr).useArrows();
			}

			@Override
			public String getArticleName(int articleIdx) {
				Article article = doc.getArticle(articleIdx);
				// A missing article gives a null name rather than an exception.
				return article != null ? article.getTitle() : null;
			}

			@Override
			public int[] getPagerIndexOfLinearPageIndex(int pageLinearIndex) {
				int[] pagerIndex = new int[2];
				int nbrVerticalPages = 0;
				int articleIndex;
				// nbrVerticalPages + articleIndex is the linear start of the current article, and
				// adding its screens minus one gives its last index; the loop advances while the
				// index lies past that. With screens 3, 1, 4 and index 5 it stops at article 2
				// with 2 extra pages counted, giving {2, 5 - 2 - 2 = 1}. An index past the end
				// yields articleIndex equal to the article count.
				for (articleIndex = 0; articleIndex < doc.getArticles().size() && pageLinearIndex > nbrVerticalPages + articleIndex
						+ doc.getArticle(articleIndex).getNbrTotalScreen() - 1; nbrVerticalPages += doc.getArticle(articleIndex).getNbrTotalScreen() - 1, articleIndex++)
					;
				pagerIndex[0] = articleIndex;
				pagerIndex[1] = pageLinearIndex - nbrVerticalPages - articleIndex;
				return pagerIndex;
			}

		};
	}

	@Override
	public View getView() {
		return _browserBarView;
	}

	@Override
	public void onFadeIn(boolean fadeStart) {
		super.onFadeIn(fadeStart);
		if (_browserBarView != null)
			_browserBarView.onBarFadeIn();
	}

	@Override
	public void onFadeOut(boolean fadeStart) {
		super.onFadeOut(fadeStart);
		if (_browserBarView != null)
			_browserBarView.onBarFadeOut();
	}

	@Override
	public void onNewDocumentPosition(int articleIndex, int pageIndex) {
		// The third argument passes whether the glasspane is currently visible.
		if (_browserBarView != null)
			_browserBarView.scrollToPageInArticle(articleIndex, pageIndex, getGlasspane().getVisibility() == View.VISIBLE);
	}

	@Override
	public void setFeatureState(boolean state, boolean animate, Object context) {
		super.setFeatureState(state, animate, context);
		_browserBarView.setState(state, animate);
	}

	@Override
	public void toggleBarState() {
		_browserBarView.toggle();
	}

	@Override
	public boolean getBarState() {
		return _browserBarView.isShown();
	}

	/**
	 * Contract the thumbnail view queries and navigates through: pages are addressed by article
	 * index plus screen index within the article, and spreads by their screen index inside the
	 * article.
	 */
	public interface DocumentThumbnailsBrowserImplementation {
		void goToPageInArticle(int articleIdx, int pageIdx);

		void goToPageInSpreadInArticle(int articleIdx, int spreadIdx, int pageIdx);

		int getArticleCount();

		int getArticlePageCount(int articleIdx);

		int getSpreadPageCount(int articleIdx, int spreadIdx);

		boolean isSpread(int articleIdx, int pageIdx);

		String getPageThumbPath(int articleIdx, int pageIdx);

		int countVerticalPages();

		boolean isDocumentInLinearPagingMode();

		boolean needsPageArrows();

		String getArticleName(int articleIdx);

		/**
		 * Returns {articleIndex, pageIndexInArticle} for a page index counted across the whole
		 * document.
		 */
		int[] getPagerIndexOfLinearPageIndex(int pageLinearIndex);
	}

}
