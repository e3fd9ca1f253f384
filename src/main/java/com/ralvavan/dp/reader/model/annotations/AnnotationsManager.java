/*
 * Keeps an issue's annotations in one list guarded by the instance lock. The constructor loads
 * them from the JSON file in the issue's folder, and the whole file is rewritten after each
 * change. Every incoming item goes through merge, which keys items by id and keeps the version
 * with the larger modified value. synchronize posts the list to the server, then merges and saves
 * the server's answer. Page strings are looked up in the document to attach a page number and a
 * preview path.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The annotations of an issue: kept in a file of the issue's folder, and synchronised with the
 * content server through the reader's annotation connection model (the later version of each
 * annotation wins, on both sides). Pages are named by their running index in the document.
 */
public class AnnotationsManager {

    public static final String FILE_NAME = "annotations.json";

    /**
     * The naming strategy drops the first character of each Java field name, so a field named
     * _page is written and read under the key page.
     */
    private static final Gson sGson = new GsonBuilder().setFieldNamingStrategy(field -> field.getName().substring(1)).create();
    /**
     * The TypeToken keeps the element type, so Gson builds AnnotationItem objects rather than
     * generic maps.
     */
    private static final Type sListType = new TypeToken<List<AnnotationItem>>() { }.getType();

    private final Context _context;
    private final AVEDocument _document;
    private final File _file;
    private final String _issueId;
    private final AnnotationData _connection;
    private final List<AnnotationItem> _annotations = new ArrayList<AnnotationItem>();

    public AnnotationsManager(Context context, AVEDocument document, String documentPath, String issueId, AnnotationData connection) {
        _context = context;
        _document = document;
        _file = new File(documentPath, FILE_NAME);
        _issueId = issueId;
        _connection = connection;
        try {
            if (_file.exists()) {
                // A missing file leaves the list empty. A read failure is only logged, and the
                // manager then starts empty too.
                merge(sGson.<List<AnnotationItem>>fromJson(FileUtils.readFileToString(_file, "UTF-8"), sListType));
            }
        } catch (IOException e) {
            Log.e("AnnotationsManager", "Can't read " + _file, e);
        }
    }

    public synchronized List<AnnotationItem> getBookmarks() {
        List<AnnotationItem> bookmarks = new ArrayList<AnnotationItem>();
        for (AnnotationItem annotation : _annotations) {
            // Deleted items stay in the list, marked, so synchronize still sends them; the getters
            // filter them out.
            if (!annotation.isDeleted() && annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
                bookmarks.add(annotation);
            }
        }
        return bookmarks;
    }

    /**
     * @return all but the bookmarks
     */
    public synchronized List<IAnnotation> getAnnotationsAndNotes() {
        List<IAnnotation> annotations = new ArrayList<IAnnotation>();
        for (AnnotationItem annotation : _annotations) {
            if (!annotation.isDeleted() && annotation.getType() != AnnotationTypeEnum.BOOKMARK) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    public synchronized AnnotationItem addBookmark(String page) {
        // A bookmark has no text. Its page string must match some page's getPageIndex, or its page
        // number stays 0.
        return add(new AnnotationItem(AnnotationTypeEnum.BOOKMARK, page, null));
    }

    public synchronized AnnotationItem addNote(String page, String text, String title, String note) {
        AnnotationItem annotation = new AnnotationItem(AnnotationTypeEnum.NOTE, page, text);
        annotation.edit(title, note);
        return add(annotation);
    }

    public synchronized void editNote(IAnnotation annotation, String title, String note) {
        // Only items held by this manager are edited; anything else is ignored, and no save
        // happens.
        if (_annotations.contains(annotation)) {
            ((AnnotationItem) annotation).edit(title, note);
            save();
        }
    }

    /**
     * @return false when the annotation is not one of this manager's
     */
    public synchronized boolean delete(IAnnotation annotation) {
        if (!_annotations.contains(annotation)) {
            return false;
        }
        ((AnnotationItem) annotation).delete();
        save();
        return true;
    }

    /**
     * @return the location of the annotation's page
     */
    public ReaderLocation getLocation(IAnnotation annotation) {
        // Not synchronized, because it reads only the document and not the list.
        return page(((AnnotationItem) annotation).getPage()).getLocation();
    }

    /**
     * Sends the annotations to the server and takes those it answers. Runs on a background thread.
     */
    public void synchronize() throws IOException, JSONException {
        // Fails before any network call when there is no connection or no session.
        if (_connection == null || _connection.getSession() == null) {
            throw new IOException("No connection to synchronise the annotations");
        }
        String annotations;
        // Only serialising runs under the lock. The post runs unlocked, so other threads can add
        // or edit meanwhile, and their newer local versions survive the merge of the answer.
        synchronized (this) {
            annotations = sGson.toJson(_annotations);
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app", _connection.getApplicationId());
        params.put("session", _connection.getSession());
        params.put("issueId", _issueId);
        params.put("annotations", annotations);
        // The answer must be a JSON object with a status string and an annotations array.
        JSONObject answer = new JSONObject(ConnectionHelper.post(_connection.getServerUrl() + "/api/annotations/sync", params));
        // Any status other than NoError becomes an IOException, and nothing is merged.
        if (!"NoError".equals(answer.getString("status"))) {
            throw new IOException("Annotations not synchronised: " + answer.getString("status"));
        }
        synchronized (this) {
            merge(sGson.<List<AnnotationItem>>fromJson(answer.getJSONArray("annotations").toString(), sListType));
            save();
        }
    }

    private AnnotationItem add(AnnotationItem annotation) {
        // This goes through merge, so an item whose id is already known replaces the stored one
        // only if its modified value is larger. It is returned either way.
        merge(Collections.singletonList(annotation));
        save();
        return annotation;
    }

    /**
     * Takes the annotations not known and the later versions of those known.
     */
    private void merge(List<AnnotationItem> annotations) {
        for (AnnotationItem annotation : annotations) {
            // The search by id is linear, so its cost grows with the list for every incoming item.
            int known = 0;
            while (known < _annotations.size() && !_annotations.get(known).getId().equals(annotation.getId())) {
                known++;
            }
            if (known == _annotations.size()) {
                _annotations.add(withPageInfo(annotation));
            } else if (_annotations.get(known).getModified() < annotation.getModified()) {
                _annotations.set(known, withPageInfo(annotation));
            }
        }
    }

    private AnnotationItem withPageInfo(AnnotationItem annotation) {
        Page page = page(annotation.getPage());
        // Example: pageIndex "4" gives page number 5; a page that is not found gives 0 and no
        // preview.
        annotation.setPageInfo(page != null ? Integer.parseInt(page.getPageIndex()) + 1 : 0, page != null ? page.getPreviewFilePath() : null);
        return annotation;
    }

    private void save() {
        try {
            // The whole list is rewritten, deleted items included. A write failure is only logged,
            // leaving the file behind the list.
            FileUtils.writeStringToFile(_file, sGson.toJson(_annotations), "UTF-8");
        } catch (IOException e) {
            Log.e("AnnotationsManager", "Can't write " + _file, e);
        }
    }

    /**
     * @return the page of that running index, null when the document has none
     */
    private Page page(String index) {
        for (int article = 0; article < _document.getArticles().size(); article++) {
            Page page;
            // Walks each article's pages from index 0 until getPage returns null, so the lookup
            // covers every page of the document in order.
            for (int i = 0; (page = _document.getPage(_context, article, i)) != null; i++) {
                if (page.getPageIndex().equals(index)) {
                    return page;
                }
            }
        }
        return null;
    }
}
