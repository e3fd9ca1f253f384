package com.ralvavan.dp.reader.model.layoutelements;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Class which contains description for the element webview. <br>
 * Attributes Available : <br>
 * getSrcRect() : rectangle of the element webview<br>
 * getFileSource() : url<br>
 * getHtmlContent() : html string representing the content which should be displayed in the webview.<br>
 */
public class LEWebViewDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	private Constants.Rect _srcRect;
	private Constants.Rect _srcRectRelative;
	private FileSource _fileSource = null;
	private LEImageDescription _alternateImageDescription = null;
	private String _htmlContent;
	private boolean _contentOnline;
	/**
	 * Maps an id to its action list. One list is kept per id.
	 */
	private Map<String, List<AveActionDescription>> _webActionLists = new HashMap<String, List<AveActionDescription>>();
	private boolean _canScroll = true;
	private boolean _canScrollContents = false;
	private boolean _canScale = true;
	private boolean _backgroundTransparent = true;
	private boolean _preload = false;
	private List<ScrollableZone> _scrollableZones = new ArrayList<LEWebViewDescription.ScrollableZone>();

	public LEWebViewDescription() {
		super();
	}

	/**
	 * Fields are copied by reference, so rects, file source and image description are shared with
	 * the other object. The zone list and action map are new containers that hold the same zones
	 * and action lists.
	 */
	public LEWebViewDescription(LEWebViewDescription other) {
		super(other);

		this._srcRect = other.getSrcRect();
		this._srcRectRelative = other.getSrcRectRelative();
		this._fileSource = other.getFileSource();
		this._alternateImageDescription = other.getAlternateImageDescription();
		this._htmlContent = other.getHtmlContent();
		this._contentOnline = other.isContentOnline();
		this._canScroll = other.canScroll();
		this._canScrollContents = other.canScrollContents();
		this._canScale = other.canScale();
		this._backgroundTransparent = other.isBackgroundTransparent();
		this._preload = other.hasRequestedPreload();
		this._scrollableZones.addAll(other.getScrollableZones());
		this._webActionLists.putAll(other.getAveActionsLists());
	}

	/**
	 * Get the rectangle of the element.
	 * 
	 * @return rectangle
	 */
	public Constants.Rect getSrcRect() {
		return _srcRect;
	}

	/**
	 * Set the rectangle of the element.
	 * 
	 * @param srcRect
	 *            rectangle
	 */
	public void setSrcRect(Constants.Rect srcRect) {
		_srcRect = srcRect;
	}

	public void setSrcRectRelative(Constants.Rect rect) {
		_srcRectRelative = rect;
	}

	public Constants.Rect getSrcRectRelative() {
		return _srcRectRelative;
	}

	/**
	 * Get the url of the html content to load.
	 * 
	 * @return url
	 */
	public FileSource getFileSource() {
		return _fileSource;
	}

	/**
	 * Set the url of the html content to load.
	 * 
	 * @param fileSource
	 *            url
	 */
	public void setFileSource(FileSource fileSource) {
		_fileSource = fileSource;
	}

	public void setHtmlContent(String htmlContent) {
		_htmlContent = htmlContent;
	}

	public String getHtmlContent() {
		return _htmlContent;
	}

	/**
	 * Does the content is displayed online.
	 */
	public boolean isContentOnline() {
		return _contentOnline;
	}

	public void setContentOnline(boolean contentOnline) {
		_contentOnline = contentOnline;
	}

	/**
	 * Allows scrolling of the web view
     */
	public boolean canScroll() {
		return _canScroll;
	}

	public void setCanScroll(boolean canScroll) {
		this._canScroll = canScroll;
	}

	/**
	 * Allows zooming on the web view
	 */
	public boolean canScale() {
		return _canScale;
	}

	public void setCanScale(boolean canScale) {
		this._canScale = canScale;
	}

	/**
	 * Check if the loaded Html page will be shown with a transparent background
	 */
	public boolean isBackgroundTransparent() {
		return _backgroundTransparent;
	}

	public void setBackgroundTransparent(boolean transparentBackground) {
		this._backgroundTransparent = transparentBackground;
	}

	/**
	 * Set the image will be used on online/offline state.
	 * 
	 * @param imageDescription
	 *            A description of the image
	 */
	public void setAlternateImageDescription(LEImageDescription imageDescription) {
		this._alternateImageDescription = imageDescription;
	}

	/**
	 * Get the alternate image description which is shown in online/offline mode.
	 * 
	 * @return A description of the alternate image, null if no alternate image is used.
	 */
	public LEImageDescription getAlternateImageDescription() {
		return this._alternateImageDescription;
	}

	/**
	 * Check if the current webview element has an alternate image displayed on offline.
	 * 
	 * @return True if the current webview description has an alternate image
	 */
	public boolean isAlternativeImageEnabled() {
		// True whenever an image description is set, whatever the online state.
		return (null != this._alternateImageDescription);
	}

	/**
	 * Get the list of actions registered under the given id.
	 * 
	 * @return A list of action to execute
	 */
	public List<AveActionDescription> getAveActionsList(String id) {
		// Returns null when nothing is registered under the id.
		return _webActionLists.get(id);
	}

	/**
	 * Register a list of actions under the given id.
	 */
	public void addAveActionsList(String id, List<AveActionDescription> actionList) {
		// Replaces any list already registered under the id. The list is stored as given, not
		// copied.
		this._webActionLists.put(id, actionList);
	}

	/**
	 * Removes the action list registered under the given id.
	 */
	public void removeActionList(String id) {
		_webActionLists.remove(id);
	}

	public Map<String, List<AveActionDescription>> getAveActionsLists() {
		return this._webActionLists;
	}

	public void addAveActionsLists(Map<String, List<AveActionDescription>> actionLists) {
		// Entries with ids already present overwrite the existing lists.
		this._webActionLists.putAll(actionLists);
	}

	/**
	 * Returns a list of element zones that have a scrollable direction defined.
	 */
	@NonNull
	public List<ScrollableZone> getScrollableZones() {
		// Never null, because the field is set at declaration and never reassigned. This is the
		// live list.
		return _scrollableZones;
	}

	public void addScrollableZone(ScrollableZone zone) {
		_scrollableZones.add(zone);
	}


	/**
	 * Representation of any element zone inside the webview
	 * that has a defined scrollable direction
	 */
	public static class ScrollableZone {
		public String elementId;
		public String parentId;
		public float x1;
		public float y1;
		public float x2;
		public float y2;
		public Dir dir;

		public enum Dir {
			NONE, BOTH, VERTICAL, HORIZONTAL
		}

		/**
		 * Construct the object from XML attributes
		 */
		public static ScrollableZone createFromAttributes(Attributes attribs) {
			ScrollableZone scrollableZone = new ScrollableZone();
			scrollableZone.elementId = attribs.getValue("id");

			// Both attribute spellings are accepted, and the camel-case one is tried first.
			String parentId = attribs.getValue("idParent");
			if (parentId == null) {
				parentId = attribs.getValue("idparent");
			}
			scrollableZone.parentId = parentId;
			scrollableZone.x1 = Constants.parseFloat(attribs.getValue("x"));
			scrollableZone.y1 = Constants.parseFloat(attribs.getValue("y"));
			// Width and height become far corners: for example, x=10 and width=30 give x1=10 and
			// x2=40.
			scrollableZone.x2 = scrollableZone.x1 + Constants.parseFloat(attribs.getValue("width"));
			scrollableZone.y2 = scrollableZone.y1 + Constants.parseFloat(attribs.getValue("height"));

			String dir = attribs.getValue("scrollable");
			// The scrollable attribute must be present. Matching ignores case, and any other value
			// gives NONE.
			if (dir.equalsIgnoreCase("VERTICAL")) {
				scrollableZone.dir = Dir.VERTICAL;
			} else if (dir.equalsIgnoreCase("HORIZONTAL")) {
				scrollableZone.dir = Dir.HORIZONTAL;
			} else if (dir.equalsIgnoreCase("BOTH")) {
				scrollableZone.dir = Dir.BOTH;
			} else {
				scrollableZone.dir = Dir.NONE;
			}
			return scrollableZone;
		}
	}

	public boolean hasRequestedPreload() {
		return _preload;
	}

	public void setRequestedPreload(boolean enable) {
		_preload = enable;
	}

	public boolean canScrollContents() {
		return _canScrollContents;
	}

	public void enableScrollContents(boolean enable) {
		_canScrollContents = enable;
	}

}
