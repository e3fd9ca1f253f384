/*
 * Adds a debug panel to the glasspane: a red-tinted tree list in which tapping an item runs its
 * Runnable. The tree is static: initAdapter clears the item and factory lists, lets
 * initDefaultItems add the fixed items and register factories, then runs each factory with the
 * reader's context, document and ReaderView so their actions can reach that reader. initView calls
 * initAdapter before creating DebugView, as the view's list takes sAdapter when it is built. The
 * bar methods show, hide and toggle that one view, and cleanUp drops the static adapter and items.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.OnSideToolbarRequest;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.debug.AnimatedImageViewTest;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SnapDirectionType;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.widgets.SlidingView;
import com.ralvavan.utils.widgets.treelistview.AnimatedTreeListView;
import com.ralvavan.utils.widgets.treelistview.BaseTreeAdapter;
import com.ralvavan.utils.widgets.treelistview.ITreeAdapter;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapBin;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Glasspane bar that shows a tree menu of debug actions. The menu is built again for each reader
 * and kept in static fields until that reader is destroyed.
 */
public class DebugBar extends Glasspane.GlasspaneBar {
    /**
     * Created on the first initView and reused after; the bar methods other than initView and
     * cleanUp use it without a null check, so initView must come first.
     */
    protected DebugView _view;

    public static class DebugView extends SlidingView {
        /**
         * This adapter is static and is made again by each initAdapter call, so its actions
         * capture the context, document and ReaderView of the reader that opened it last.
         */
        protected static ITreeAdapter sAdapter;

        protected AnimatedTreeListView _listView;

        public DebugView(Context context) {
            super(context);

            _listView = new AnimatedTreeListView(getContext()) {
                {
                    // ARGB 0x99FF0000 is red at about 60% opacity.
                    setBackgroundColor(0x99FF0000);
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter's item at the tapped position is cast to DebugItem;
                            // items whose action is null do nothing here.
                            DebugItem item = (DebugItem) _listView.getAdapter().getItem(position);
                            Runnable runnable = (item != null ? item._action : null);
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    });
                    // Reads the static sAdapter at construction, so initAdapter must have run
                    // before this view is made.
                    setTreeAdapter(sAdapter);
                }
            };

            setContentView(_listView);
        }

        public static void initAdapter(Context context, String issueID, AVEDocument doc,
                ReaderView readerView) {
            // Both lists are cleared so each call rebuilds the menu from nothing; factories
            // registered before this call are dropped, so only those registered by
            // initDefaultItems run below.
            sItems.clear();
            sFactories.clear();

            // Add default debug menu items
            initDefaultItems();

            // Let each registered factory add its own items
            for (DebugMenuFactory factory : sFactories) {
                // Factories append to sItems or under items in it, so their groups follow the
                // default ones; the top level reads Crash, BitmapManager, FooBar, Memory,
                // OldBitmapCache, LayoutContainer, AnimatedImage. A factory must not call
                // registerFactory, as that would change sFactories while this loop iterates it.
                factory.buildDebugItem(context, issueID, doc, readerView);
            }

            // The root adapter starts at offset 0; deeper levels receive theirs through
            // abstractGetChildAdapter.
            sAdapter = new DebugTreeAdapter(context, sItems, 0);
        }
    }

    public DebugBar(@NonNull Glasspane parent) {
        super(parent, Glasspane.FEATURE_DEBUG, Glasspane.GROUP_DEFAULT);
    }

    @Override
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc,
            @NonNull ReaderView readerView) {
        // The adapter and view are built once per bar; later calls return the same view, even with
        // another document or ReaderView.
        if (_view == null) {
            DebugView.initAdapter(context, issueID, doc, readerView);
            _view = new DebugView(context);
            // Full width and as tall as its content, placed in the glasspane's content position.
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    GlasspaneLayout.LayoutParams.Position.CONTENT));
        }
        return _view;
    }

    @Override
    public View getView() {
        return _view;
    }

    @Override
    public void onFadeOut(boolean start) {
        // Hides the panel whatever the value of start.
        _view.setState(false);
    }

    @Override
    public void setFeatureState(boolean visible, boolean withAnimation, Object data) {
        super.setFeatureState(visible, withAnimation, data);

        // The panel follows the feature state, animated or not as asked; data is not used here.
        _view.setState(visible, withAnimation);
    }

    @Override
    public void toggleBarState() {
        _view.toggle();
    }

    @Override
    public boolean getBarState() {
        // isShown is true only while this view and all its ancestors are visible and it is
        // attached to a window.
        return _view.isShown();
    }

    @Override
    public void cleanUp() {
        // The reader is destroyed: the static menu lets go of its context, document and ReaderView.
        // A new list, as the menu of a reader opened since still shows the old one.
        DebugView.sAdapter = null;
        sItems = new ArrayList<DebugItem>();
    }

    public static class DebugTreeAdapter extends BaseTreeAdapter<DebugItem> {

        public DebugTreeAdapter(Context ctx, List<DebugItem> children, int offsetX) {
            super(ctx, children, offsetX);
        }

        @Override
        public BaseTreeAdapter<DebugItem> abstractGetChildAdapter(int position, int offset) {
            // Each child level gets a new adapter over the children of the item at that position,
            // with the offset passed in.
            return new DebugTreeAdapter(_context, _boundItems.get(position)._children, offset);
        }

        @Override
        public View abstractGetView(int absolutePosition, int adapterPosition, View reusable, ViewGroup parent) {
            // A reused row keeps the text size set when it was made, so only its text is set on
            // each call; any reusable view passed in must be a TextView.
            if (reusable == null) {
                reusable = new TextView(_context);
                ((TextView) reusable).setTextSize(25);
            }
            ((TextView) reusable).setText(_boundItems.get(adapterPosition)._text);
            return reusable;
        }
    }

    public static class DebugItem {
        protected String _text;
        protected Runnable _action;
        /**
         * Starts empty; addDebugItem appends to it when this item is given as parent, which nests
         * the new item under this one in the tree.
         */
        protected List<DebugItem> _children = new ArrayList<DebugItem>();
    }

    /**
     * Debug menu datas and factories
     */
    protected static List<DebugItem> sItems = new ArrayList<DebugItem>();

    public static interface DebugMenuFactory {
        public void buildDebugItem(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc,
                @NonNull ReaderView readerView);
    }

    /**
     * The factories run by initAdapter; initDefaultItems fills it again right after initAdapter
     * clears it.
     */
    protected static List<DebugMenuFactory> sFactories = new ArrayList<DebugMenuFactory>();

    // Creates an item and appends it to the given list
    private static DebugItem addChild(List<DebugItem> list, String text, Runnable action) {
        // Items keep the order they are added in, and the returned item can serve as parent to
        // nest more under it.
        DebugItem item = new DebugItem();
        item._text = text;
        item._action = action;
        list.add(item);
        return item;
    }

    /**
     * A null parent puts the item at the top level; a null action makes the item do nothing when
     * tapped.
     */
    public static DebugItem addDebugItem(@Nullable DebugItem parent, @NonNull String text, @Nullable Runnable action) {
        return addChild(parent == null ? sItems : parent._children, text, action);
    }

    public static void registerFactory(DebugMenuFactory factory) {
        sFactories.add(factory);
    }

    /**
     * Called by initAdapter after it clears both lists; it adds the fixed items right away and
     * registers the factories whose actions need the reader's context, document or ReaderView.
     * Calling it twice without clearing would repeat every item and factory.
     */
    public static void initDefaultItems() {
        // Global debug test
        addDebugItem(null, "Crash", new Runnable() {
            @Override
            public void run() {
                // Thrown from the item click on the UI thread, where nothing catches it, so the
                // app process ends.
                throw new RuntimeException("Simulated crash, ignore it, thanks. UTF8 logs testing: (╯°□°）╯︵ ┻━┻");
            }
        });
        DebugItem bitmapManager = addDebugItem(null, "BitmapManager", null);
        {
            addDebugItem(bitmapManager, "Clear bin", new Runnable() {
                @Override
                public void run() {
                    BitmapBin.getInstance().gc();
                }
            });

            addDebugItem(bitmapManager, "Evict all cache", new Runnable() {
                @Override
                public void run() {
                    BitmapCache.gc();
                }
            });

            addDebugItem(bitmapManager, "Log stats", new Runnable() {
                @Override
                public void run() {
                    BitmapCache.dumpStats();
                }
            });
        }
        DebugItem foobar = addDebugItem(null, "FooBar", null);
        {
            addDebugItem(foobar, "Show google.com FooBar", new Runnable() {
                @Override
                public void run() {
                    // dispatch receives OnSideToolbarRequest listeners from the manager and calls
                    // setSideToolbarVisibility with both flags true on each.
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnSideToolbarRequest>(OnSideToolbarRequest.class) {
                        @Override
                        public void dispatch(OnSideToolbarRequest listener) {
                            listener.setSideToolbarVisibility(true, true);
                        }
                    });
                }
            });
            addDebugItem(foobar, "Toggle FooBar", new Runnable() {
                @Override
                public void run() {
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnSideToolbarRequest>(OnSideToolbarRequest.class) {
                        @Override
                        public void dispatch(OnSideToolbarRequest listener) {
                            listener.toggleSideToolbar();
                        }
                    });
                }
            });
        }

        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String issueID,
                    @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                // Registered as a factory because its action needs the reader's context; this
                // BitmapCache is the utils cache class, not the dwiinaar BitmapCache used above.
                DebugItem bitmapCache = addDebugItem(null, "OldBitmapCache", null);
                {
                    addDebugItem(bitmapCache, "Clear cache", new Runnable() {
                        @Override
                        public void run() {
                            com.ralvavan.utils.cache.BitmapCache.getInstance(context).clear();
                        }
                    });
                }
            }
        });

        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String issueID,
                    @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                DebugItem layoutContainer = addDebugItem(null, "LayoutContainer", null);
                {
                    addDebugItem(layoutContainer, "Hard refresh (with destroy)", new Runnable() {
                        @Override
                        public void run() {
                            // Nothing happens when no layout container is current.
                            LayoutContainer lc = readerView.getCurrentLayoutContainer();
                            if (lc != null) {
                                // The page model is read before destroy and given back through
                                // updateModel; the container is then preloaded, loaded and started
                                // again in that order.
                                Page page = lc.getPageModel();
                                lc.unload(SnapDirectionType.NONE);
                                lc.destroy();
                                lc.updateModel(page);
                                lc.preload(SnapDirectionType.NONE);
                                lc.load();
                                lc.start();
                            }
                        }
                    });
                    addDebugItem(layoutContainer, "Soft refresh", new Runnable() {
                        @Override
                        public void run() {
                            LayoutContainer lc = readerView.getCurrentLayoutContainer();
                            if (lc != null) {
                                lc.getPageModel();
                                // Unlike the hard refresh, the container is not destroyed and
                                // keeps its model; it is only unloaded, loaded and started.
                                lc.unload(SnapDirectionType.NONE);
                                lc.load();
                                lc.start();
                            }
                        }
                    });
                }
            }
        });

        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String issueID,
                    @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                DebugItem animatedImage = addDebugItem(null, "AnimatedImage", null);
                {
                    addDebugItem(animatedImage, "Test Activity", new Runnable() {
                        @Override
                        public void run() {
                            LEAnimatedImageDescription desc = null;
                            LayoutContainer lc = readerView.getCurrentLayoutContainer();

                            // If several elements are animated images, the last one in the list is
                            // used. Without a page shown there is none.
                            for (LayoutElement<?> le : lc != null ? lc.getLayoutElements() : new ArrayList<LayoutElement<?>>()) {
                                if (le.getLayoutElementDescription() instanceof LEAnimatedImageDescription) {
                                    desc = (LEAnimatedImageDescription) le.getLayoutElementDescription();
                                }
                            }
                            if (desc != null) {
                                // The test activity receives the last animated image description
                                // found, passed as an intent extra.
                                Intent it = new Intent(context, AnimatedImageViewTest.class);
                                it.putExtra(AnimatedImageViewTest.EXTRA_DESC, desc);
                                context.startActivity(it);
                            } else {
                                Toast.makeText(context, "No AnimatedImage, you dumb fool.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        DebugItem mem = addDebugItem(null, "Memory", null);
        {
            addDebugItem(mem, "Log usage", new Runnable() {
                @Override
                public void run() {
                    // totalMemory is the current heap size, maxMemory the most it may grow to, and
                    // freeMemory the free part of the current heap, all in bytes.
                    Log.d("DEBUG", "heapSize = " + Runtime.getRuntime().totalMemory());
                    Log.d("DEBUG", "heapMaxSize = " + Runtime.getRuntime().maxMemory());
                    Log.d("DEBUG", "heapFreeSize = " + Runtime.getRuntime().freeMemory());
                }
            });

            registerFactory(new DebugMenuFactory() {
                // Holds the allocated blocks; it belongs to this factory object, so the blocks
                // stay reachable until Clear and GC runs or the factory and the items that capture
                // it are dropped.
                List<byte[]> _garbages = new ArrayList<byte[]>();

                @Override
                public void buildDebugItem(@NonNull final Context context, @Nullable String issueID,
                        @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                    // mem is the Memory item made in this same initDefaultItems call, so these
                    // entries nest under it.
                    DebugItem limitTester = addDebugItem(mem, "Limit tester", null);
                    {
                        addDebugItem(limitTester, "Fill with garbages", new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Allocates 512 KiB blocks (524,288 bytes each) until the heap
                                    // is full.
                                    while (true) {
                                        _garbages.add(new byte[512 * 1024]);
                                    }
                                } catch (OutOfMemoryError err) {
                                    Log.d("DEBUG", "Memory is filled with garbages (can't allocate another 512KiB blocks), freeing 3%.");
                                    long count = _garbages.size();
                                    // count / 100f is truncated before multiplying: 250 blocks
                                    // give 2.5, cut to 2, so 6 are removed; with fewer than 100
                                    // blocks nothing is removed.
                                    long cleanup = (long) (count / 100f) * 3L;
                                    for (int i = 0; i < cleanup; ++i) {
                                        // remove(0) drops the oldest blocks first, shifting the
                                        // rest down each time.
                                        _garbages.remove(0);
                                    }
                                }
                            }
                        });

                        addDebugItem(limitTester, "Clear and GC", new Runnable() {
                            @Override
                            public void run() {
                                _garbages.clear();
                                // System.gc only requests a collection; clearing the list first
                                // lets the blocks be collected.
                                System.gc();
                                Log.d("DEBUG", "Garbages should have been cleared :).");
                            }
                        });
                    }
                }
            });

            registerFactory(new DebugMenuFactory() {
                @Override
                public void buildDebugItem(@NonNull final Context context, @Nullable String issueID,
                        @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                    addDebugItem(mem, "LE Usage (lol)", new Runnable() {
                        @Override
                        public void run() {
                            long sum = 0;
                            LayoutContainer lc = readerView.getCurrentLayoutContainer();
                            // Without a page shown, the sum is 0.
                            for (LayoutElement<?> le : lc != null ? lc.getLayoutElements() : new ArrayList<LayoutElement<?>>()) {
                                // Each element's memory size comes from its description's status;
                                // a size of 0 gets its own log line.
                                long size = le.getLayoutElementDescription().getStatus().getMemorySize();
                                sum += size;
                                if (size == 0) {
                                    Log.d("DEBUG", le + "\t\t\treported as " + size + " size, you liar.");
                                } else {
                                    Log.d("DEBUG", le + "\t\t\t" + size);
                                }
                            }
                            Log.d("DEBUG", "Memory sum: " + sum);
                        }
                    });
                }
            });
        }
    }
}
