/*
 * Plays a short page-flip animation from one reading position to another. It fills a pager with
 * thumbnails of the pages in between and scrolls through them once. The constructor resolves the
 * start and end positions (article, page, spread sub-page) and scrolls vertically within one
 * article or horizontally across articles. It builds a ThumbsAdapter whose PageIterator walks the
 * range and drops the middle of long ranges. On the first layout the pager selects one end, then
 * smooth-scrolls to the other and reports start and end to the animation listener.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.widgets.LayoutDirectionCompat;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PagerAnimationFrame extends DirectionalPager
{
    /**
     * When true, the animation runs ten times slower, touch scrolling works, and thumbnails draw
     * coloured backgrounds and index text.
     */
    public static boolean DEBUG = false;
    /**
     * A range longer than this is cut down: PageIterator.next keeps the first half of this count,
     * then jumps to the last positions before the end.
     */
    public static int MAX_ANIMATED_PAGES = 4;
    /**
     * Read once when the class is initialised, so changing DEBUG later has no effect here; the
     * scroll lasts this times the cell count, so 5 cells take 750 ms.
     */
    public static int ANIM_TIME_PER_PAGE = 150 * (DEBUG ? 10 : 1);
    /**
     * Must be set through setAnimationListener before the first layout, because the callbacks
     * posted from onLayout call it directly.
     */
    Animation.AnimationListener _animationListener;
    /**
     * _animationStarted limits the start logic in onLayout to a single run; _reversed is true when
     * the start sorts after the end, so the scroll runs from the last cell to the first.
     */
    boolean _animationStarted = false, _reversed = false;
    /**
     * Keeps the start spread as passed, before -1 is replaced by 0.
     */
    int _startingSpread;
    AVEDocument _doc;

    @SuppressLint("NewApi")
    public PagerAnimationFrame(final Context context, AVEDocument doc,
                               final int startArt, final int startPage, int startSpread, final int endArt, int endPage,
                               int endSpread)
    {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Same article means vertical paging, matching PageIterator.isVertical; different articles
        // page horizontally.
        setOrientation(startArt == endArt ? Orientation.VERTICAL : Orientation.HORIZONTAL, false);
        setCellSpacing(4);

        // An ease-in-ease-out scroller, so the scroll speeds up and then slows down instead of
        // moving at a constant rate.
        this._scroller = new OverScroller(context, new AccelerateDecelerateInterpolator());

        _startingSpread = startSpread;

        this._doc = doc;

        // -1 stands for no specific page or spread and becomes index 0 so that getPage and
        // Position receive a valid index.
        if (endPage == -1)
        {
            endPage = 0;
        }
        Page dstPage = doc.getPage(context, endArt, endPage);
        if (startSpread == -1)
        {
            startSpread = 0;
        }
        // Used only when endSpread is -1: the last sub-page of a destination spread when moving to
        // a lower article in left-to-right mode, or to the same or a higher article in
        // right-to-left mode, otherwise 0; e.g. left-to-right from article 5 to a two-page spread
        // in article 2 gives 1.
        int dstSpreadForDirection = 0;
        if (isSpreadAndNotADesignError(dstPage))
        {
            dstSpreadForDirection = ((Spread) dstPage).getPages()
                    .size() - 1;
        }

        if (doc.isRightToLeftMode())
        {
            if (startArt > endArt)
            {
                dstSpreadForDirection = 0;
            }
        } else
        {
            if (startArt <= endArt)
            {
                dstSpreadForDirection = 0;
            }
        }
        if (endSpread == -1)
        {
            endSpread = dstSpreadForDirection;
        }

        final Position start = new Position(startArt, startPage, startSpread);
        final Position end = new Position(endArt, endPage, endSpread);

        // With start (4,0,0) and end (2,0,0) the comparison is positive, so the scroll starts at
        // the last cell.
        this._reversed = start.compareTo(end) > 0;
        setLayoutDirectionCompat(doc.isRightToLeftMode() ? LayoutDirectionCompat.Directions.RTL : LayoutDirectionCompat.Directions.LTR);

        // In right-to-left mode the iterator walks spread sub-pages from the last one down.
        setAdapter(new ThumbsAdapter(start, end, doc.isRightToLeftMode()));
    }

    public void setAnimationListener(Animation.AnimationListener listener)
    {
        this._animationListener = listener;
    }

    /**
     * Touches are swallowed outside debug mode, so the user cannot drag the pager while it
     * animates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (DEBUG)
        {
            return super.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (!_animationStarted)
        {
            // Adapter items always run from the lower position to the higher one, so a reversed
            // move starts on the last cell.
            if (_reversed)
            {
                setSelection(getAdapter().getCount() - 1);
            } else
            {
                setSelection(0);
            }
            // The scroll begins 50 ms after the first layout. Its duration grows with the cell
            // count: 6 cells give 900 ms.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The black background shows only while scrolling and is cleared when the end
                    // callback runs; both listener calls receive null instead of an Animation.
                    setBackgroundColor(Color.BLACK);
                    _animationListener.onAnimationStart(null);
                    smoothScrollToWithCallback(_reversed ? 0 : getAdapter().getCount() - 1, ANIM_TIME_PER_PAGE * getAdapter().getCount(), new Runnable()
                    {
                        public void run()
                        {
                            setBackgroundColor(Color.TRANSPARENT);
                            _animationListener.onAnimationEnd(null);
                        }
                    });
                }
            }, 50);
            // Set before the posted runnable runs, so later layout passes skip the block.
            _animationStarted = true;
        }
    }

    /**
     * Null for a null page; otherwise the thumbnail path, or the preview path when the thumbnail
     * path is empty. The result can still be empty or null.
     */
    private static String getPageThumbPath(Page pageModel)
    {
        String thumb = null;

        if (pageModel != null)
        {
            thumb = pageModel.getThumbnailFilePath();
            if (TextUtils.isEmpty(thumb))
            {
                thumb = pageModel.getPreviewFilePath();
            }
        }

        return thumb;
    }

    /**
     * A spread with no sub-pages counts as a plain page, so callers that take size() - 1 never get
     * -1.
     */
    private static boolean isSpreadAndNotADesignError(Page page)
    {
        return page instanceof Spread && ((Spread) page).getPages()
                .size() > 0;
    }

    /**
     * Builds the full item list in its constructor and keeps one flag that picks the cell view
     * kind for every position.
     */
    private class ThumbsAdapter extends BaseAdapter
    {
        List<Item> _pages = new ArrayList<>();
        boolean _useSpreadThumbs;

        public ThumbsAdapter(Position start, Position end, boolean backwardSpreads)
        {
            // In portrait, spreads are walked one sub-page per cell; in landscape each cell is a
            // whole article page, spreads included.
            boolean portrait = DeviceUtils.isInPortrait(getContext());

            String startThumb = getPageThumbPath(start.getItem(false)._page), endThumb = getPageThumbPath(end.getItem(false)._page);
            // A semicolon in a thumbnail path switches every cell to AsyncConcatSpreadThumbnail.
            // At the two ends this is checked only in landscape, but the loop below ORs in each
            // iterated item in either orientation.
            this._useSpreadThumbs = !portrait && ((startThumb != null && startThumb.contains(";")) || (endThumb != null && endThumb.contains(";")));

            PageIterator it = new PageIterator(start, end, portrait, backwardSpreads);
            while (it.hasNext())
            {
                Item item = it.next();
                _pages.add(item);

                String thumbPath = getPageThumbPath(item._page);
                _useSpreadThumbs |= (thumbPath != null && thumbPath.contains(";"));
            }
        }

        @Override
        public int getCount()
        {
            return _pages.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _pages.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Item does not override hashCode, so ids are identity hashes and stay stable for the
            // life of this adapter's list.
            return _pages.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Item item = (Item) getItem(position);

            // A view is created only when none is passed in; which kind is created depends on the
            // adapter-wide flag fixed in the constructor.
            if (convertView == null)
            {
                if (_useSpreadThumbs)
                {
                    convertView = new AsyncConcatSpreadThumbnail(getContext());
                } else
                {
                    convertView = new AsyncThumbnail(getContext());
                }
            }

            ((Reusable) convertView).reuse(item);

            return convertView;
        }
    }

    /**
     * Walks from the lower to the higher of two Positions and yields one Item per step. Within one
     * article it steps by page; across articles it steps by article, and, when spreads are
     * iterated, by sub-page inside each spread.
     */
    protected class PageIterator implements Iterator<Item>
    {
        Position _start, _end;
        boolean _reversedIterator, _backwardSpreads;
        boolean _iterateSpreads;

        Position _curPos;

        public PageIterator(Position start, Position end, boolean iterateSpreads, boolean backwardSpreads)
        {
            // Sorts the ends so iteration always moves upward; equal positions take the else
            // branch.
            if (start.compareTo(end) < 0)
            {
                _start = start;
                _end = end;
            } else
            {
                _end = start;
                _start = end;
                _reversedIterator = true;
            }

            this._backwardSpreads = backwardSpreads;
            this._iterateSpreads = iterateSpreads;

            _curPos = _start.clone();

            // Both special cases test the spread index of the lower end (start when moving
            // forward, end otherwise). If it is 0, iteration starts at sub-page 0; otherwise it
            // starts at the spread's last sub-page.
            if (_iterateSpreads && this._backwardSpreads)
            {
                boolean forward = start.compareTo(end) < 0;
                boolean specialCase1 = forward && start._spread == 0;
                boolean specialCase2 = !forward && end._spread == 0;

                if (!specialCase1 && !specialCase2)
                {
                    Page startPage = _curPos.getItem(false)._page;
                    if (isSpreadAndNotADesignError(startPage))
                    {
                        _curPos._spread = ((Spread) startPage).getPages()
                                .size() - 1;
                    }
                }
            }
        }

        private boolean isVertical()
        {
            return this._start._article == this._end._article;
        }

        @Override
        public Item next()
        {
            // The item is built before the cursor moves, so each call returns the position that
            // was current on entry.
            Item current = _curPos.getItem(this._iterateSpreads);

            if (isVertical())
            {
                _curPos._page++;

                // Skips the middle of long runs: pages 0 to 10 yield 0, 1, then the cursor at 2
                // jumps to 8, giving 0, 1, 8, 9, 10.
                if (Math.abs(_end._page - _start._page) > MAX_ANIMATED_PAGES && Math.abs(_curPos._page - _start._page) == (MAX_ANIMATED_PAGES / 2))
                {
                    _curPos._page = _end._page - (MAX_ANIMATED_PAGES / 2);
                }
            } else
            {
                // Sub-page stepping applies only when the current item came from a non-empty
                // spread, which is the only case where _parent is set.
                if (_iterateSpreads && current._parent != null)
                {
                    // Forward: in a two-page spread, sub-pages 0 and 1 are yielded, then the
                    // cursor moves to the next article at sub-page 0.
                    if (!this._backwardSpreads)
                    {
                        _curPos._spread++;
                        if (_curPos._spread >= current._parent.getPages()
                                .size())
                        {
                            _curPos._article++;
                            _curPos._spread = 0;
                        }
                    } else
                    {
                        // Backward: counts down, and when it drops below 0 it enters the next
                        // article at its last sub-page if that article is a spread.
                        _curPos._spread--;
                        if (_curPos._spread < 0)
                        {
                            _curPos._article++;
                            _curPos._spread = 0;
                            Page nextParent = _curPos.getItem(false)._page;
                            if (isSpreadAndNotADesignError(nextParent))
                            {
                                _curPos._spread = ((Spread) nextParent).getPages()
                                        .size() - 1;
                            }
                        }
                    }
                } else
                {
                    _curPos._article++;
                    _curPos._spread = 0;
                    Page nextParent = _curPos.getItem(false)._page;
                    // Only backward mode enters a spread at its last sub-page; forward starts at 0.
                    if (this._backwardSpreads && isSpreadAndNotADesignError(nextParent))
                    {
                        _curPos._spread = ((Spread) nextParent).getPages()
                                .size() - 1;
                    }
                }

                // The same skip by article: articles 3 to 12 yield 3, 4, then the cursor at 5
                // jumps to 10, giving 3, 4, 10, 11, 12.
                if (Math.abs(_end._article - _start._article) > MAX_ANIMATED_PAGES && Math.abs(_curPos._article - _start._article) == (MAX_ANIMATED_PAGES / 2))
                {
                    _curPos._article = _end._article - (MAX_ANIMATED_PAGES / 2);
                }

                // Every article between the ends is shown at page 0; only the end article uses the
                // requested page.
                if (_curPos._article == _end._article)
                {
                    _curPos._page = _end._page;
                } else
                {
                    _curPos._page = 0;
                }
            }

            return current;
        }

        @Override
        public boolean hasNext()
        {
            boolean result;

            if (isVertical())
            {
                result = _curPos._page <= _end._page;
            } else
            {
                // Backward sub-pages count down. In the end article the walk stops once the
                // sub-page drops below the end's spread: a three-page spread with end spread 1
                // yields sub-pages 2 and 1.
                if (this._iterateSpreads && this._backwardSpreads)
                {
                    if (_curPos._article == _end._article)
                    {
                        result = _curPos._spread >= _end._spread;
                    } else
                    {
                        result = _curPos._article <= _end._article;
                    }
                } else
                {
                    // Forward sub-pages in the end article run up to and including the end's
                    // spread.
                    if (this._iterateSpreads)
                    {
                        if (_curPos._article == _end._article)
                        {
                            result = _curPos._spread <= _end._spread;
                        } else
                        {
                            result = _curPos._article <= _end._article;
                        }
                    } else
                    {
                        // Without spread iteration each article gives one item, so only the
                        // article index is checked.
                        result = (_curPos._article <= _end._article);
                    }
                }
            }

            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("You can't delete page from the model with this iterator..");
        }
    }

    /**
     * A mutable article, page and sub-page triple. It serves both as an end point and as the
     * iterator's cursor, and it looks pages up in the frame's document.
     */
    protected class Position implements Comparable<Position>
    {
        int _article = 0;
        int _page = 0;
        int _spread;

        public Position(int _article, int _page, int _spread)
        {
            this._article = _article;
            this._page = _page;
            this._spread = _spread;
        }

        /**
         * Weighted difference: (1,0,0) against (0,5,2) gives 1000000 - 5000 - 2 = 994998, a
         * positive result. The order matches article, then page, then sub-page only while page and
         * sub-page gaps stay below 1000 and the article gap is small enough not to overflow an
         * int.
         */
        @Override
        public int compareTo(@NonNull Position another)
        {
            int weightArticle = _article - another._article;
            int weightPage = _page - another._page;
            int weightSpread = _spread - another._spread;

            return (weightArticle * 1000 * 1000) + (weightPage * 1000) + (weightSpread);
        }

        /**
         * When sub-pages are requested and the page is a non-empty spread, it returns the sub-page
         * at _spread, which must be in range, with the spread as parent; otherwise it returns the
         * page itself with no parent.
         */
        public Item getItem(boolean spreadSubpage)
        {
            Page page = _doc.getPage(getContext(), _article, _page);

            Item item;
            if (spreadSubpage && isSpreadAndNotADesignError(page))
            {
                Spread spread = (Spread) page;
                if (!spread.getPages()
                        .isEmpty())
                {
                    item = new Item(spread.getPages()
                            .get(_spread), spread);
                } else
                {
                    item = new Item(spread, null);
                }
            } else
            {
                item = new Item(page, null);
            }

            return item;
        }

        public boolean isSpread()
        {
            return isSpreadAndNotADesignError(_doc.getPage(getContext(), _article, _page));
        }

        /**
         * A separate copy, so moving the iterator cursor never changes the stored end points.
         */
        @Override
        public Position clone()
        {
            return new Position(_article, _page, _spread);
        }

        @Override
        public String toString()
        {
            return "Position[" + _article + ", " + _page + ", " + _spread + "]";
        }
    }

    /**
     * The page to display, plus the spread it was taken from; _parent is null for plain pages and
     * for whole spreads.
     */
    static class Item
    {
        Page _page;
        Spread _parent;

        public Item(Page page, Spread spread)
        {
            _page = page;
            _parent = spread;
        }
    }

    /**
     * Lets getView rebind either cell kind to a new Item.
     */
    interface Reusable
    {
        void reuse(Item item);
    }

    /**
     * An image cell that loads a page thumbnail asynchronously and places it with an image matrix
     * computed from the page model once the bitmap arrives.
     */
    protected static class AsyncThumbnail extends AsyncImageView implements Reusable
    {
        Item _boundItem;
        float[] _tmpMatrixBuf = new float[9];

        final TextPaint _debugPaint = new TextPaint()
        {
            {
                setTextSize(60);
                setColor(Color.BLUE);
            }
        };

        /**
         * When not null, it overrides the page's own alignment and also decides whether onDraw
         * clips.
         */
        Matrix.ScaleToFit _forceFit;

        public AsyncThumbnail(Context context)
        {
            this(context, null);
        }

        public AsyncThumbnail(final Context context, final Matrix.ScaleToFit forcedFit)
        {
            super(context, R.drawable.afdpreader_default_cover);

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // MATRIX scaling, so the matrix set in safeSetDrawable alone decides where the bitmap
            // is drawn.
            setScaleType(ImageView.ScaleType.MATRIX);

            this._forceFit = forcedFit;
        }

        @Override
        public void reuse(Item item)
        {
            this._boundItem = item;

            String path;
            // For a spread sub-page, a parent path without a semicolon means one image for the
            // whole spread, which computeFitMatrix crops to this sub-page. With a semicolon, the
            // sub-page's own path is used.
            if (item._parent != null)
            {
                String parentPath = getPageThumbPath(item._parent);

                if (parentPath.contains(";"))
                {
                    path = getPageThumbPath(item._page);
                } else
                {
                    path = parentPath;
                }
            } else
            {
                path = getPageThumbPath(item._page);
            }

            if (!TextUtils.isEmpty(path))
            {
                setImageFile(new File(path));
            } else
            {
                pause();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return true;
        }

        /**
         * A forced fit wins. Otherwise alignment 0, 3 or 6 aligns to the start, 2, 5 or 8 to the
         * end, and any other value centres.
         */
        private Matrix.ScaleToFit getScaleToFitMode(int pageMode)
        {
            Matrix.ScaleToFit fit;
            if (_forceFit == null)
            {
                switch (pageMode)
                {
                    case 0:
                    case 3:
                    case 6:
                        fit = Matrix.ScaleToFit.START;
                        break;
                    case 2:
                    case 5:
                    case 8:
                        fit = Matrix.ScaleToFit.END;
                        break;
                    default:
                        fit = Matrix.ScaleToFit.CENTER;
                        break;
                }
            } else
            {
                fit = _forceFit;
            }
            return fit;
        }

        /**
         * Maps the visible part of the bitmap into the view's size at the moment the drawable
         * arrives. Identity when the page or the bitmap is missing.
         */
        private Matrix computeFitMatrix(Bitmap thumbnail)
        {
            Page pageModel = _boundItem._page;
            Spread parentModel = _boundItem._parent;

            Matrix pageMatrix;
            if (pageModel != null && thumbnail != null)
            {
                Matrix layoutMatrix = new Matrix();
                pageMatrix = new Matrix();

                LayoutDescription layoutDescription = pageModel.getBestLayout(getContext());
                int contentMode = pageModel.getPageContentMode();
                int position = pageModel.getAlignmentPosition();

                int thumbOffX = 0;
                int thumbWidth = thumbnail.getWidth();
                // Crops one slice from a single spread image: a 1200 px bitmap, a two-page spread
                // and sub-page index 1 give a 600 px wide slice starting at x 600.
                if (parentModel != null && !getPageThumbPath(parentModel).contains(";"))
                {
                    int spreadIndex = parentModel.getIndexForPage(pageModel);
                    thumbWidth = thumbnail.getWidth() / parentModel.getPages()
                            .size();
                    thumbOffX = thumbWidth * spreadIndex;
                }

                RectF thumbRect = new RectF(thumbOffX,
                        0,
                        thumbOffX + thumbWidth,
                        thumbnail.getHeight());

                RectF availableRect = new RectF(0,
                        0,
                        getWidth(),
                        getHeight());
                RectF pageRect = new RectF(0,
                        0,
                        (int) pageModel.getSize().width,
                        (int) pageModel.getSize().height);
                RectF layoutRect = new RectF(0,
                        0,
                        (int) layoutDescription.getSize().width,
                        (int) layoutDescription.getSize().height);

                // Content mode -1 with a zero-area layout: the thumbnail is fitted straight into
                // the view by its alignment, and the matrix built from the empty layout rect is
                // applied after it.
                if (contentMode == -1 && layoutRect.width() * layoutRect.height() == 0)
                {
                    layoutMatrix.setRectToRect(layoutRect,
                            availableRect,
                            Matrix.ScaleToFit.CENTER);
                    pageMatrix.setRectToRect(thumbRect,
                            availableRect,
                            getScaleToFitMode(position));
                    pageMatrix.postConcat(layoutMatrix);
                } else if (contentMode == 2 && pageModel.getReaderSettings()
                        .isFitInBestLayout())
                {
                    pageMatrix.setRectToRect(thumbRect,
                            availableRect,
                            getScaleToFitMode(position));
                } else
                {
                    // Otherwise the thumbnail is fitted into the page size, then the layout is
                    // centred into the view; postConcat applies the layout step second. A 500 px
                    // thumb in a 1000 px page scales by 2, and a 2000x1000 layout in a 1000x500
                    // view scales by 0.5, so the page fills the left 500 px.
                    layoutMatrix.setRectToRect(layoutRect,
                            availableRect,
                            Matrix.ScaleToFit.CENTER);
                    pageMatrix.setRectToRect(thumbRect,
                            pageRect,
                            getScaleToFitMode(position));
                    pageMatrix.postConcat(layoutMatrix);
                }
            } else
            {
                pageMatrix = new Matrix();
            }

            return pageMatrix;
        }

        @Override
        protected void safeSetDrawable(@Nullable final Drawable drawable)
        {
            // The drawable is set first; the matrix is computed from its bitmap on the calling
            // thread.
            super.safeSetDrawable(drawable);

            if (drawable instanceof BitmapDrawable)
            {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                final Matrix fitMatrix = computeFitMatrix(bd.getBitmap());

                // On the main thread the matrix and visibility are applied immediately; on any
                // other thread they are posted to the view so they change on the UI thread.
                if (Looper.getMainLooper() == Looper.myLooper())
                {
                    setImageMatrix(fitMatrix);
                    setVisibility(VISIBLE);
                } else
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setImageMatrix(fitMatrix);
                            setVisibility(VISIBLE);
                        }
                    });
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            if (DEBUG)
            {
                canvas.drawColor(Color.RED);
            }

            // Entries 2 and 5 are the matrix's x and y translation. The clip leaves right and
            // bottom margins equal to that translation: a view 1000 px wide with a centred 800 px
            // image has tx 100, so the clip ends at 900 and nothing of a wider full-spread bitmap
            // shows past the slice.
            getImageMatrix().getValues(_tmpMatrixBuf);

            // End-fitted cells push the image to the right edge: with tx 200 in a 1000 px view,
            // clipping at 800 would hide the last 200 px, so no clip is set.
            if (_forceFit != Matrix.ScaleToFit.END)
            {
                canvas.clipRect(0, 0, getWidth() - _tmpMatrixBuf[2], getHeight() - _tmpMatrixBuf[5]);
            }

            if (DEBUG)
            {
                canvas.drawColor(Color.GREEN);
            }

            super.onDraw(canvas);

            // The debug overlay writes the page's indices, then the parent's, then the file name,
            // one row per text height.
            if (DEBUG)
            {
                float increment = _debugPaint.getTextSize();

                String path = dKey.toString();
                String filename = path.substring(path.lastIndexOf('/') + 8);

                canvas.drawText(_boundItem._page.getIndex(), 100, increment, _debugPaint);
                canvas.drawText(_boundItem._page.getPageIndex(), 100, 2f * increment, _debugPaint);
                canvas.drawText(String.valueOf(_boundItem._page.getIndexInPDF()), 100, 3f * increment, _debugPaint);

                if (_boundItem._parent != null)
                {
                    canvas.drawText(_boundItem._parent.getIndex(), 100, 4f * increment, _debugPaint);
                    canvas.drawText(_boundItem._parent.getPageIndex(), 100, 5f * increment, _debugPaint);
                    canvas.drawText(String.valueOf(_boundItem._parent.getIndexInPDF()), 100, 6f * increment, _debugPaint);
                }

                canvas.drawText(filename, 100, 9 * increment, _debugPaint);
            }
        }
    }

    /**
     * A horizontal row of AsyncThumbnail children, one per sub-page, used when thumbnail paths
     * contain a semicolon.
     */
    protected static class AsyncConcatSpreadThumbnail extends LinearLayout implements Reusable
    {
        public AsyncConcatSpreadThumbnail(Context context)
        {
            super(context);

            setGravity(Gravity.CENTER);
        }

        @Override
        public void reuse(Item item)
        {
            // The item is a whole Spread, not a sub-page. This matches landscape iteration,
            // which is the only case that creates this view. A plain page in the range is shown
            // as a spread of one page.
            List<Page> pages = item._page instanceof Spread ? ((Spread) item._page).getPages() : Collections.singletonList(item._page);
            // Children are only ever added, never removed, and each child's fit is fixed when it
            // is created. With several pages the first aligns to the end and the others to the
            // start, so the pages meet in the middle; a single page is centred.
            for (int i = getChildCount(); i < pages.size(); i++)
            {
                Matrix.ScaleToFit fit;
                if (pages.size() > 1)
                {
                    fit = i == 0 ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.START;
                } else
                {
                    fit = Matrix.ScaleToFit.CENTER;
                }

                AsyncThumbnail v = new AsyncThumbnail(getContext(), fit);
                // Weight 1 gives each visible page an equal share of the row.
                v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

                addView(v);
            }

            // Children beyond the current page count are hidden rather than removed, so a later,
            // larger spread can use them again.
            for (int i = pages.size(); i < getChildCount(); i++)
            {
                getChildAt(i).setVisibility(GONE);
            }

            // Each child gets its sub-page with no parent, so it loads that sub-page's own path
            // and fits it without slicing.
            for (int i = 0; i < pages.size(); i++)
            {
                ((AsyncThumbnail) getChildAt(i)).reuse(new Item(pages.get(i), null));
            }
        }
    }
}
