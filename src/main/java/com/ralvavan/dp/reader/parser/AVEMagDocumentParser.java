/*
 * Builds an AVEDocument from a magazine XML description as a SAX handler. It reads document
 * settings and global layout sizes from the infos section, then text styles, then nested articles,
 * layouts and pages. Boolean flags record which section is open: startElement sets them and
 * endElement clears them. endElement also attaches each finished page to its layout, each layout
 * to its article and each article to the document. Inside a page, a transition goes to an
 * AVEPageTransitionParser and any other element goes to a parser from LEParserFactory. While a
 * delegate exists it gets events before this class does, until its element closes.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.parser.layoutelements.LEMarkerParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;
import com.ralvavan.utils.DeviceUtils;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AVEMagDocumentParser extends AVEDocumentParser {

    private static final boolean DEBUG_ENABLE = false;

    private static String LOG_TAG = "AVEMagDocumentParser";

    // Parse infos
    private boolean _parseInfos;
    /**
     * True only between the opening and closing tags of a layouts element inside infos, so global
     * layout sizes are told apart from an article's layouts.
     */
    private boolean _parseLayoutsInfos;
    private boolean _parseTextStyles;
    private boolean _parseArticles;
    private boolean _parseLayouts;
    /**
     * Set when a page opens and cleared when it closes; transitions and layout elements are only
     * recognised while it is true.
     */
    private boolean _parsePage;
    private boolean _parsePageTransition;

    // Parsers
    private AVEPageTransitionParser _transitionParser;
    /**
     * Non-null from the start of a page content element until that element closes; while set,
     * every start and end event is forwarded to it first.
     */
    private LEParser<? extends LayoutElementDescription> _layoutElementParser;

    // Current Values
    private String _currentLayoutNode;
    /**
     * Local name of the element that created the current delegate; endElement compares closing
     * tags against it to detect when that element is complete.
     */
    private Layout _currentLayout;
    private Article _currentArticle;
    private Page _currentPage;

    /**
     * Reset to 0 at each article and again at each layout, and incremented when a page closes. It
     * therefore counts pages within the current layout: two layouts of two pages give 0, 1, 0, 1.
     */
    private int _pageIndexInArticle = 0;
    /**
     * Starts at -1 because each article start increments it first, so the first article gets index
     * 0.
     */
    private int _articleIndex = -1;
    /**
     * Static and reset by every constructor; pages get 0, 1, 2, ... in document order across all
     * articles and layouts.
     */
    private static int PAGE_INDEX = 0; // Index of Pages if it is necessary to globalized it

    /**
     * Display size, set only when the options ask for uniform sizing. Layout and page sizes are
     * then replaced by it, and each layout element's frame is stretched over the whole page.
     */
    private Point _screenSize = null;

    private long _beginTimeParsingLE;
    private long _totalTimeParsingAllLE;

    public AVEMagDocumentParser(Context ctx, String documentPath, @Nullable Options options) {
        super(ctx, documentPath);
        PAGE_INDEX = 0;
        _totalTimeParsingAllLE = 0;
        if(options != null && options.uniformSizeInScreenFrame) {
            _screenSize = DeviceUtils.getDisplaySize(ctx);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // Swipe defaults are set here, before any element is read, so articleNavigation and
        // pageNavigation elements can replace them.
        super.startDocument();

        // Default page navigation
        _aveDocument.setArticleNavigation(AVEDocument.NavigationModeType.SWIPE);
        _aveDocument.setPageNavigation(AVEDocument.NavigationModeType.SWIPE);
    }

    /**
     * @return Index of article depending on its order of appearance
     */
    @Override
    public int getCurrentArticleIndex() {
        return _articleIndex;
    }

    /**
     * Index of current page depending on its order in the current article
     *
     * @return index of current page
     */
    @Override
    public int getCurrentPageInArticleIndex() {
        return _pageIndexInArticle;
    }

    @Override
    public Page getCurrentPage() {
        return _currentPage;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Dispatch order matters: an open transition parser is checked first, then an active
        // layout element parser, then this class's own tags. Names such as layout or page inside a
        // delegated element are therefore never read as document structure.
        super.startElement(uri, localName, qName, attributes);

        if (_transitionParser != null && _parsePageTransition) {
            _transitionParser.startElement(uri, localName, qName, attributes);
        } else if (_layoutElementParser != null) {
            _layoutElementParser.startElement(uri, localName, qName, attributes);
        } else if (localName.equals("infos")) {
            _parseInfos = true;

        } else if (localName.equals("layoutMode")) {
            // Swipe is enabled when the attribute is missing or exactly "1"; any other value
            // disables it.
            _aveDocument.setSwipeEnabled(attributes.getValue("swipeEnabled") == null || attributes.getValue("swipeEnabled").contentEquals("1"));
            if (attributes.getValue("mode") != null) {
                // "columned" sets paging mode 0 and "linear" sets 1; any other value leaves the
                // mode unchanged.
                if (attributes.getValue("mode").contentEquals("columned")) {
                    _aveDocument.setPagingMode(0);
                }
                if (attributes.getValue("mode").contentEquals("linear")) {
                    _aveDocument.setPagingMode(1);
                }
            }
            // Right-to-left is on if the attribute parses as true or the engine's debug flag
            // forces it.
            _aveDocument.setRightToLeftMode(Constants.parseBoolean(attributes.getValue("rightToLeft")) || ReaderEngineConstants.DEBUG_FORCE_RTL);

        } else if (localName.equals("navigationPersistence")) {
            String saveLastPageIntegerValue = attributes.getValue("saveLastPageRead");
            // Only the literal "0" turns persistence off; a missing or different value keeps the
            // document's current setting.
            if (saveLastPageIntegerValue != null && saveLastPageIntegerValue.equals("0")) {
                _aveDocument.setSaveLastPageRead(false);
            }
            String saveArticle = attributes.getValue("articleSessionPersistence");
            if (saveArticle != null && saveArticle.equals("0")) {
                _aveDocument.setSaveArticleSession(false);
            }

        } else if (localName.equals("articleNavigation")) {
            // A parsed value of -1 leaves the default swipe navigation from startDocument in
            // place.
            int navigationModeInt = Constants.parseInt(attributes.getValue("mode"));
            if (navigationModeInt != -1) {
                _aveDocument.setArticleNavigation(AVEDocument.NavigationModeType.getNavigationModeType(navigationModeInt));
            }

        } else if (localName.equals("pageNavigation")) {
            // The page navigation value is read from an attribute named pageNavigation, not mode
            // as in articleNavigation.
            int navigationModeInt = Constants.parseInt(attributes.getValue("pageNavigation"));
            if (navigationModeInt != -1) {
                _aveDocument.setPageNavigation(AVEDocument.NavigationModeType.getNavigationModeType(navigationModeInt));
            }

        } else if (localName.equals("layouts") && _parseInfos) {
            _parseLayoutsInfos = true;

        } else if (localName.equals("layout") && _parseLayoutsInfos) {
            String layoutID = attributes.getValue("id");

            // Negative dimensions are clamped to 0, so a zero height marks a height to infer.
            Constants.Size layoutSize = new Constants.Size(Constants.parseFloat(attributes.getValue("width")),
                    Constants.parseFloat(attributes.getValue("height")));
            if (layoutSize.height < 0) {
                layoutSize.height = 0;
            }
            if (layoutSize.width < 0) {
                layoutSize.width = 0;
            }

            // A missing height is inferred from known widths in both orientations, for example
            // width 1024 gives 768 and width 768 gives 1024. Any other width keeps height 0.
            if (layoutSize.height == 0) {
                if (layoutSize.width == 1024) {
                    layoutSize.height = 768;
                } else if (layoutSize.width == 480) {
                    layoutSize.height = 320;
                } else if (layoutSize.width == 960) {
                    layoutSize.height = 640;

                } else if (layoutSize.width == 768) {
                    layoutSize.height = 1024;
                } else if (layoutSize.width == 640) {
                    layoutSize.height = 960;
                } else if (layoutSize.width == 320) {
                    layoutSize.height = 480;
                }
            }

            // The display size overrides the declared or inferred size, after inference has run.
            if(_screenSize != null) {
                layoutSize.width = _screenSize.x;
                layoutSize.height = _screenSize.y;
            }

            int orientation = -1;
            if (attributes.getValue("orientation") != null) {
                orientation = Constants.parseInt(attributes.getValue("orientation"));
            }
            // Without an explicit orientation, it follows the aspect ratio: 1024x768 is
            // horizontal, 768x1024 is vertical, and equal sides such as 0x0 are undefined.
            if (orientation == -1) {
                if (layoutSize.width > layoutSize.height) {
                    orientation = LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;
                } else if (layoutSize.width < layoutSize.height) {
                    orientation = LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;
                } else {
                    orientation = LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED;
                }
            }

            LayoutDescription layoutDesc = new LayoutDescription(layoutID, layoutSize);
            layoutDesc.setOrientation(orientation);

            _aveDocument.addLayoutDesc(layoutDesc);

        } else if (localName.equalsIgnoreCase("textStyles")) {
            _parseTextStyles = true;

        } else if (localName.equalsIgnoreCase("style") && _parseTextStyles) {
            TextStyle editStyle = new TextStyle();
            editStyle.setName(attributes.getValue("name"));
            editStyle.setTextAlignment(attributes.getValue("textAlignment"));

            String textFontName = attributes.getValue("textFont");
            // The font path is looked up for "Arial" when textFont is absent, but the stored font
            // name stays null.
            editStyle.setTextFont(textFontName, getFontPath(textFontName != null ? textFontName : "Arial"));
            editStyle.setTextColor(attributes.getValue("textColor"));

            if (attributes.getValue("lineSpacing") != null) {
                editStyle.setLineSpacing(Constants.parseFloat(attributes.getValue("lineSpacing")));
            }
            // leading is applied after lineSpacing, so it wins when both are present.
            if (attributes.getValue("leading") != null) {
                editStyle.setLineSpacing(Constants.parseFloat(attributes.getValue("leading")));
            }

            if (attributes.getValue("textSize") != null) {
                editStyle.setTextSize(Constants.parseFloat(attributes.getValue("textSize")));
            }
            if (attributes.getValue("kern") != null) {
                editStyle.setKern(Constants.parseFloat(attributes.getValue("kern")));
            }

            // Styles are keyed by name, so a later style with the same name replaces an earlier
            // one.
            _aveDocument.getTextStyles().put(editStyle.getName(), editStyle);

        } else if (localName.equalsIgnoreCase("articles")) {
            _parseArticles = true;

        } else if (localName.equalsIgnoreCase("article") && _parseArticles) {
            _currentArticle = new Article();
            _currentArticle.setId(attributes.getValue("id"));
            _currentArticle.setTitle(attributes.getValue("title"));
            _currentArticle.setSummary(Constants.parseBoolean(attributes.getValue("summary")));

            // Each article start advances the article index and restarts page counting.
            _articleIndex++;
            _pageIndexInArticle = 0;

        } else if (localName.equalsIgnoreCase("layouts") && _parseArticles && _currentArticle != null) {
            _parseLayouts = true;

        } else if (localName.equalsIgnoreCase("layout") && _parseLayouts) {

            // An article layout reuses a global description with the same id. If none exists and
            // id and width are given, a new description is built and added to the document.
            LayoutDescription layoutDesc = _aveDocument.getLayoutDesc(attributes.getValue("id"));

            if (layoutDesc == null && attributes.getValue("id") != null && attributes.getValue("width") != null) {
                String layoutID = attributes.getValue("id");
                Constants.Size layoutSize = new Constants.Size(Constants.parseFloat(attributes.getValue("width")),
                        Constants.parseFloat(attributes.getValue("height")));
                if (layoutSize.height < 0) {
                    layoutSize.height = 0;
                }
                if (layoutSize.width < 0) {
                    layoutSize.width = 0;
                }

                // Only landscape widths are inferred here (1024, 480, 960); portrait widths such
                // as 768 keep height 0 in this path.
                if (layoutSize.height == 0) {
                    if (layoutSize.width == 1024) {
                        layoutSize.height = 768;
                    } else if (layoutSize.width == 480) {
                        layoutSize.height = 320;
                    } else if (layoutSize.width == 960) {
                        layoutSize.height = 640;
                    }
                }

                if(_screenSize != null) {
                    layoutSize.width = _screenSize.x;
                    layoutSize.height = _screenSize.y;
                }

                int orientation = -1;
                if (attributes.getValue("orientation") != null) {
                    orientation = Constants.parseInt(attributes.getValue("orientation"));
                }
                if (orientation == -1) {
                    if (layoutSize.width > layoutSize.height) {
                        orientation = LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;

                    } else if (layoutSize.width < layoutSize.height) {
                        orientation = LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;

                    } else {
                        orientation = LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED;
                    }
                }

                layoutDesc = new LayoutDescription(layoutID, layoutSize);
                layoutDesc.setOrientation(orientation);

                _aveDocument.addLayoutDesc(layoutDesc);
            } else if (layoutDesc == null) {
                // The fallback "default" description is used only by this layout and is not added
                // to the document.
                layoutDesc = new LayoutDescription("default");
            }
            _currentLayout = new Layout();
            _currentLayout.setLayoutDescription(layoutDesc);

            // Page numbering restarts for every layout, not only for every article.
            _pageIndexInArticle = 0;

        } else if (localName.equalsIgnoreCase("page") && _parseLayouts && _currentLayout != null) {
            _currentPage = new Page();
            _currentPage.setReaderSettings(_aveDocument.getReaderSettings());
            _currentPage.setLayoutDescriptions(_aveDocument.getLayoutDesc());
            if (_currentArticle != null) {
                _currentPage.setParentArticleID(_currentArticle.getID());
            }
            _currentPage.setIndex(attributes.getValue("index"));
            _currentPage.setId(attributes.getValue("id"));

            // When width or height is missing, the size of the page's best layout for this device
            // context is used instead.
            _currentPage.setSize(new Constants.Size(Constants.parseFloat(attributes.getValue("width"), (float) _currentPage.getBestLayout(_context).getSize().width),
                    Constants.parseFloat(attributes.getValue("height"), (float) _currentPage.getBestLayout(_context).getSize().height)));

            if(_screenSize != null) {
                _currentPage.getSize().width = _screenSize.x;
                _currentPage.getSize().height = _screenSize.y;
            }

            _currentPage.setPageContentMode(Constants.parseInt(attributes.getValue("pageContentMode"), -1));
            _currentPage.setAlignmentPosition(Constants.parseInt(attributes.getValue("alignmentPosition"), -1));

            _currentPage.setPreviewFilePath(_documentPath + File.separator + attributes.getValue("preview"));
            // Thumbnails lie in the document folder like the preview; a spread joins one per
            // sub-page with ';'.
            String thumbnail = attributes.getValue("thumbnail");
            // Example: thumbnail "a.jpg;b.jpg" becomes "<doc>/a.jpg;<doc>/b.jpg", with <doc>
            // standing for _documentPath.
            _currentPage.setThumbnailFilePath(thumbnail != null ? _documentPath + File.separator + thumbnail.replace(";", ";" + _documentPath + File.separator) : null);

            String resourceName = attributes.getValue("ressource");
            _currentPage.setResourceName(resourceName);
            String beginRessourceName = ReaderEngineConstants.ZAVE_PART_FOLDER + File.separator;
            String ressourceNodeName = "";
            // The part folder prefix is added unless already present: resource "p1" gives
            // "<doc>/<part folder>/p1/". An empty or missing name leaves the document folder
            // followed by two separators.
            if (!TextUtils.isEmpty(resourceName)) {
                if (!resourceName.startsWith(beginRessourceName)) {
                    ressourceNodeName = beginRessourceName + resourceName;
                } else {
                    ressourceNodeName = resourceName;
                }

            }
            String resourcePath = _documentPath + File.separator + ressourceNodeName + File.separator;
            _currentPage.setResourcesPath(resourcePath);

            // The page is registered under the raw attribute value, not the prefixed path built
            // above.
            _aveDocument.addPart(resourceName, _currentPage);

            // statsInfo takes precedence; stat is read only when statsInfo is absent.
            String statTag = attributes.getValue("statsInfo");
            if (statTag == null) {
                statTag = attributes.getValue("stat");
            }
            _currentPage.setStatTag(statTag);
            _currentPage.setArticleIndex(_articleIndex);
            _currentPage.setIndexInArticle(_pageIndexInArticle);
            // The location uses the article index and the page index within the current layout, at
            // offset 0.
            _currentPage.setLocation(new PagePositionLocation(_articleIndex, _pageIndexInArticle, 0));
            _currentPage.setPageIndex(String.valueOf(PAGE_INDEX));
            PAGE_INDEX++;

            // The mag default transition stays unless a transition child element replaces it at
            // its end tag.
            _currentPage.setTransition(PageTransition.getDefault(Constants.AVEDocumentType.AVEDocumentTypeMag));

            _parsePage = true;

        } else if (localName.equalsIgnoreCase("transition") && _parseArticles && _parseLayouts && _parsePage && _currentPage != null) {
            _parsePageTransition = true;
            // The new transition parser receives the opening transition element itself, so it can
            // read that element's duration and id.
            _transitionParser = new AVEPageTransitionParser();
            _transitionParser.startElement(uri, localName, qName, attributes);

        } else if (_parseArticles && _parseLayouts && _parsePage && _currentPage != null) {
            if (_currentLayoutNode == null) {
                _currentLayoutNode = localName;
                _layoutElementParser = LEParserFactory.getLayoutElementParser(_aveDocument, _currentLayoutNode);
                if(_layoutElementParser!=null)
                    _layoutElementParser.setParentParser(this);
            }
            if (_layoutElementParser != null) {
                _layoutElementParser.startElement(uri, localName, qName, attributes);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The delegate sees every end tag first; the enclosing element is finished only when its
        // own name closes and the delegate reports isDone, so a nested child with the same name
        // does not end it early.
        if (_layoutElementParser != null) {
            _layoutElementParser.endElement(uri, localName, qName);

            if (localName.contentEquals(_currentLayoutNode) && _layoutElementParser.isDone()) {
                LayoutElementDescription layoutElementDesc = _layoutElementParser.getLayoutElementDescription();

                // With uniform sizing the element fills the page: origin 0,0 and relative size
                // 1x1.
                if (_screenSize != null && layoutElementDesc != null) {
                    layoutElementDesc.getRelativeFrame().size.width = 1.0f;
                    layoutElementDesc.getRelativeFrame().size.height = 1.0f;
                    layoutElementDesc.getRelativeFrame().origin.x = 0.0d;
                    layoutElementDesc.getRelativeFrame().origin.y = 0.0d;
                }

                if (layoutElementDesc != null) {
                    _currentPage.add(layoutElementDesc);
                    // Registration happens before the page closes, so the recorded page index is
                    // that of the enclosing page.
                    registerLayoutElement(layoutElementDesc);

                    // For a marker, the parsed anchor is tied to the marker's ID and page position
                    // before registration. The marker is then also kept in the page's marker list.
                    if (_layoutElementParser instanceof LEMarkerParser) {
                        LEMarkerDescription markerDesc = (LEMarkerDescription) _layoutElementParser.getLayoutElementDescription();

                        Anchor anchor = ((LEMarkerParser) _layoutElementParser).getAnchor();
                        if (anchor != null) {
                            anchor.setLayoutElementID(markerDesc.getID());
                            anchor.setArticleIndex(_currentPage.getArticleIndex());
                            anchor.setPageIndexInArticle(_currentPage.getIndexInArticle());
                            registerAnchor(anchor);
                        }
                        _currentPage.addMarker(markerDesc);
                    }
                }

                // Both are cleared together so the next element in the page gets a fresh parser
                // from the factory.
                _layoutElementParser = null;
                _currentLayoutNode = null;
            }

        } else if (localName.equals("infos")) {
            _parseInfos = false;

        } else if ((localName.equals("layouts") && _parseInfos)) {
            _parseLayoutsInfos = false;

        } else if (localName.equalsIgnoreCase("textStyles")) {
            _parseTextStyles = false;

        } else if (localName.equalsIgnoreCase("articles")) {
            _parseArticles = false;

        } else if (localName.equalsIgnoreCase("article") && _parseArticles && _currentArticle != null) {
            // A summary article is recorded as the document summary and also added to the regular
            // article list.
            if (_currentArticle.isSummary()) {
                _aveDocument.setSummaryArticle(_currentArticle);
            }

            _aveDocument.add(_currentArticle);

            _currentArticle = null;

        } else if (localName.equalsIgnoreCase("layouts") && _parseArticles) {
            _parseLayouts = false;

        } else if (localName.equalsIgnoreCase("layout") && _parseLayouts && _currentLayout != null) {
            // Layouts are appended when they close, so they appear in the article in document
            // order.
            _currentArticle.getLayouts().add(_currentLayout);
            _currentLayout = null;

        } else if (localName.equalsIgnoreCase("page") && _parsePage && _currentPage != null) {
            _currentLayout.getPages().add(_currentPage);
            _currentPage.setParentLayout(_currentLayout);

            if (_currentPage.getId() != null) {
                // A page with an id is registered as an anchor so it can be used as a navigation
                // target.
                registerAnchor(new Anchor(_currentPage.getId()));
            }

            _currentPage = null;
            _parsePage = false;
            // Incremented only after the page is attached, so the next page in the same layout
            // gets the next index.
            _pageIndexInArticle++;

        } else if (localName.equalsIgnoreCase("transition") && _transitionParser != null && _parsePageTransition) {
            // The transition parser gets the closing tag, then the page's default transition is
            // replaced with the parsed one.
            _transitionParser.endElement(uri, localName, qName);

            if (_currentPage != null) {
                _currentPage.setTransition(_transitionParser.getPageTransition());
            } else {
                Log.w(LOG_TAG, "Transition parsed but no page associated with it.");
            }

            // Clearing both lets startElement return to the page's own tags after the transition.
            _transitionParser = null;
            _parsePageTransition = false;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // Text goes to the transition parser before the layout element parser, matching
        // startElement's order; outside a delegate, text is discarded.
        if (_transitionParser != null) {
            _transitionParser.characters(chars, start, length);
        } else if (_layoutElementParser != null) {
            _layoutElementParser.characters(chars, start, length);
        }
    }

    /**
     * Maps an element ID to (article index, page index within layout), stored as the x and y of a
     * Point. A repeated ID overwrites the earlier entry.
     */
    public void registerLayoutElement(LayoutElementDescription layoutElement) {
        Point point = new Point(_articleIndex, _pageIndexInArticle);

        _aveDocument.getLayoutElementByPage().put(layoutElement.getID(), point);
    }
}
