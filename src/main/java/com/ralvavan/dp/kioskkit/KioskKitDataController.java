/*
 * Opens the kiosk kit SQLite database through OrmLite and builds one SuperDao per entity class at
 * construction, all sharing the helper's connection source. When the database is first created,
 * every table in ENTITIES is made. When the version is raised, every table is dropped and then
 * made again by calling onCreate, so all stored rows are lost. The getters are package-private, so
 * only classes of this package reach the DAOs.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.StoreElement;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;

import java.sql.SQLException;

/**
 * The kiosk kit's local database: creates the tables of the kiosk kit's entities and hands out one
 * SuperDao per entity.
 */
public class KioskKitDataController extends OrmLiteSqliteOpenHelper {

    /**
     * Changing the name opens a different file; raising the version makes the helper call
     * onUpgrade, which empties every table.
     */
    private static final String DATABASE_NAME = "kioskkit.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Sets the order in which tables are created and dropped; a new entity needs an entry here as
     * well as a DAO field, or its table is never made.
     */
    private static final Class<?>[] ENTITIES = {Title.class, Issue.class, Source.class, Product.class,
            Category.class, CategoryIssue.class, CategoryTitle.class, FeaturedItem.class, StoreModel.class,
            StoreElement.class};

    /**
     * The key type of each DAO must match the id field of its entity, as with the generated Long
     * ids of CategoryIssue and CategoryTitle.
     */
    private final SuperDao<Title, String> _titleDao;
    private final SuperDao<Issue, String> _issueDao;
    private final SuperDao<Source, String> _sourceDao;
    private final SuperDao<Product, String> _productDao;
    private final SuperDao<Category, String> _categoryDao;
    private final SuperDao<CategoryIssue, Long> _categoryIssueDao;
    private final SuperDao<CategoryTitle, Long> _categoryTitleDao;
    private final SuperDao<FeaturedItem, String> _featuredItemDao;
    private final SuperDao<StoreModel, String> _storeModelDao;
    private final SuperDao<StoreElement, String> _storeElementDao;

    /**
     * Keeps only the application context, as the singleton KioskKitController that makes it does.
     */
    public KioskKitDataController(Context context) {
        // Passing null as the cursor factory uses the default one.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // All ten DAOs share this single connection source.
        ConnectionSource connectionSource = getConnectionSource();
        _titleDao = new SuperDao<>(connectionSource, Title.class);
        _issueDao = new SuperDao<>(connectionSource, Issue.class);
        _sourceDao = new SuperDao<>(connectionSource, Source.class);
        _productDao = new SuperDao<>(connectionSource, Product.class);
        _categoryDao = new SuperDao<>(connectionSource, Category.class);
        _categoryIssueDao = new SuperDao<>(connectionSource, CategoryIssue.class);
        _categoryTitleDao = new SuperDao<>(connectionSource, CategoryTitle.class);
        _featuredItemDao = new SuperDao<>(connectionSource, FeaturedItem.class);
        _storeModelDao = new SuperDao<>(connectionSource, StoreModel.class);
        _storeElementDao = new SuperDao<>(connectionSource, StoreElement.class);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // createTableIfNotExists lets this run again after onUpgrade without failing on a table
        // that already exists.
        try {
            for (Class<?> entity : ENTITIES) {
                TableUtils.createTableIfNotExists(connectionSource, entity);
            }
        } catch (SQLException e) {
            // The checked SQLException is wrapped in an unchecked one because this override cannot
            // declare it, so a failure aborts the open.
            throw new IllegalStateException("Can't create the kiosk kit's tables", e);
        }
    }

    /**
     * The database is a cache of the content server: an older one is dropped and made again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a table missing from an old file does not stop the
            // loop.
            for (Class<?> entity : ENTITIES) {
                TableUtils.dropTable(connectionSource, entity, true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Can't drop the kiosk kit's tables", e);
        }
        // Rebuilding through onCreate gives both paths the same schema; for example, going from
        // version 1 to 2 drops all ten tables and makes them again, empty.
        onCreate(database, connectionSource);
    }

    /**
     * Package-private, so code outside this package has no way to reach the DAOs.
     */
    SuperDao<Title, String> getTitleDao() {
        return _titleDao;
    }

    SuperDao<Issue, String> getIssueDao() {
        return _issueDao;
    }

    SuperDao<Source, String> getSourceDao() {
        return _sourceDao;
    }

    SuperDao<Product, String> getProductDao() {
        return _productDao;
    }

    SuperDao<Category, String> getCategoryDao() {
        return _categoryDao;
    }

    SuperDao<CategoryIssue, Long> getCategoryIssueDao() {
        return _categoryIssueDao;
    }

    SuperDao<CategoryTitle, Long> getCategoryTitleDao() {
        return _categoryTitleDao;
    }

    SuperDao<FeaturedItem, String> getFeaturedItemDao() {
        return _featuredItemDao;
    }

    SuperDao<StoreModel, String> getStoreModelDao() {
        return _storeModelDao;
    }

    SuperDao<StoreElement, String> getStoreElementDao() {
        return _storeElementDao;
    }
}
