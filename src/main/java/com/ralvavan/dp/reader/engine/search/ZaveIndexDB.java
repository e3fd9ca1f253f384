/*
 * Opens an issue's search index read-only and runs a substring query over its pages table, turning
 * each matching row into a SearchResult. open must be called before search, because search queries
 * the database that open assigns.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The full-text index an issue ships (AVEDocument.getSearchIndexDBPath): an SQLite file whose
 * table "pages" holds, for each page with text, its articleIndex and pageIndex, the pdfPath
 * (from the issue folder) and pdfPageIndex of its PDF background, and its text.
 */
public class ZaveIndexDB {

    private String _path;
    private SQLiteDatabase _db;

    public ZaveIndexDB(Context context, AVEDocument doc) {
        _path = doc.getSearchIndexDBPath();
    }

    public void open() {
        _db = SQLiteDatabase.openDatabase(_path, null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * @return the pages whose text holds that text (ignoring case), in document order; none for
     * an empty text, which is not searched, or when no page holds it
     */
    public List<SearchResult> search(Context context, AVEDocument doc, String text) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        if (TextUtils.isEmpty(text)) {
            return results;
        }
        // Each row's pdfPath is relative to the folder holding the index file, so the two are
        // joined: an index in folder F with pdfPath p.pdf gives F/p.pdf.
        String folder = new File(_path).getParent();
        Cursor cursor = _db.query("pages", new String[] {"articleIndex", "pageIndex", "pdfPath", "pdfPageIndex", "text"},
                "text LIKE ?", new String[] {"%" + text + "%"}, null, null, "articleIndex, pageIndex");
        try {
            while (cursor.moveToNext()) {
                results.add(new SearchResult(cursor.getInt(0), cursor.getInt(1), new File(folder, cursor.getString(2)).getPath(),
                        cursor.getInt(3), text, cursor.getString(4)));
            }
        } finally {
            cursor.close();
        }
        return results;
    }
}
