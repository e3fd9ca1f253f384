/*
 * Wraps one ORMLite Dao for entity type T with id type V and offers create, query, count, update
 * and delete helpers that build their SQL through ORMLite's query, update and delete builders.
 * Most public helpers catch the exception themselves, print it and return a fallback such as an
 * empty list, -1, 0 or null, so callers see no checked exceptions. The OR-value queries split long
 * value lists into batches. A shared private builder turns each batch into its own query, and the
 * results are concatenated. Bulk writes share one thread connection under a savepoint, and Deleter
 * reuses one prepared delete with a bound argument across queued ids.
 */
package com.ralvavan.dp.kioskkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * T is the mapped entity class and V its id type, passed straight through to the ORMLite Dao.
 */
class SuperDao<T, V> {

    /**
     * Assigned once in the constructor and used by every method, including the inner Deleter,
     * which reads it through the enclosing instance.
     */
    private Dao<T, V> dao;


    //-----------------------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------------------

    public SuperDao(ConnectionSource connectionSource, Class<T> clazz) {
        // If Dao creation throws, the error is only printed and dao stays null for the life of
        // this object.
        try {
            dao = DaoManager.createDao(connectionSource,
                                       clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when ORMLite throws, so callers must handle a null collection.
     */
    public ForeignCollection<?> getEmptyForeignCollection(String foreignCollectionFieldName) {
        ForeignCollection<?> foreignCollection = null;
        try {
            foreignCollection = dao.getEmptyForeignCollection(foreignCollectionFieldName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return foreignCollection;
    }

    /**
     * Lets ORMLite place an empty collection into the named foreign-collection field of item. Any
     * failure is printed and otherwise ignored.
     */
    public void assignEmptyForeignCollection(T item, String foreignCollectionFieldName) {
        try {
            dao.assignEmptyForeignCollection(item,
                                             foreignCollectionFieldName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts item as a new row. A SQLException is printed, not thrown, so a failed insert is
     * silent to the caller.
     */
    public void create(T item) {
        try {
            dao.create(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * ORMLite inserts the row when its id is not yet stored and updates it otherwise.
     */
    public void createOrUpdate(final T item) {
        checkUiThread();

        try {
            dao.createOrUpdate(item);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same batched, savepoint-guarded write as the three-argument form, with no trigger handling.
     */
    public void createOrUpdate(final List<T> items) {
        checkUiThread();

        createOrUpdate(items,
                       null);
    }
    /**
     * Runs every write on one thread connection and commits at the savepoint only after all items
     * succeed. If any write throws, the writes are rolled back to the savepoint and the connection
     * is still released in finally; the exception is only printed.
     */
    public void createOrUpdate(final List<T> items, Trigger trigger) {
        checkUiThread();

        try {

            final DatabaseConnection conn = dao.startThreadConnection();
            Savepoint savePoint = null;
            try {
                // get a save-point for our current connection which can be used to commit or rollback items
                savePoint = conn.setSavePoint(null);
                // The trigger SQL is run as raw text: drop, then create, before any item is
                // written. It is dropped again after the loop, so the trigger exists only while
                // these writes run.
                if (trigger != null) {
                    dao.executeRawNoArgs(trigger.getTriggerDrop());
                    dao.executeRawNoArgs(trigger.getTriggerCreate());
                }
                for (T item : items) {
                    dao.createOrUpdate(item);
                }
                if (trigger != null) {
                    dao.executeRawNoArgs(trigger.getTriggerDrop());
                }
                conn.commit(savePoint);

            } catch (SQLException e) {
                // savePoint is still null if setSavePoint itself threw, and then there is nothing
                // to roll back.
                if (savePoint != null) {
                    conn.rollback(savePoint);
                }
                // Rethrown so the finally block releases the connection before the outer catch
                // prints the error.
                throw e;
            } finally {
                dao.endThreadConnection(conn);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every row whose column equals the given value, reading them through a closeable
     * iterator. Returns an empty list on any exception.
     */
    public List<T> queryEqual(String columName, Object equals) {
        checkUiThread();

        List<T> values = new ArrayList<>();

        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();
            Where<T, V> where = qb.where();

            where.eq(columName, equals);

            PreparedQuery<T> preparedQuery = qb.prepare();


            CloseableIterator<T> iterator = dao.iterator(preparedQuery);
            while (iterator.hasNext()) {
                values.add(iterator.next());
            }
            iterator.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Counts rows matching all equal conditions and all not-equal conditions, joined with AND.
     * Example: equal {a:1, b:2} and not-equal {c:3} gives a=1 AND b=2 AND c<>3. With both maps
     * null or empty there is no WHERE clause, and every row is counted.
     */
    public long countQuery(HashMap<String, Object> andEqualCond,
                           HashMap<String, Object> andNotEqualCond) {
        checkUiThread();

        // -1 is returned only on failure, so callers can tell it apart from a real count of zero.
        long res = -1;

        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();
            qb.setCountOf(true);

            if ((andEqualCond != null && !andEqualCond.isEmpty()) || (andNotEqualCond != null && !andNotEqualCond.isEmpty())) {
                Where<T, V> where = qb.where();
                if (andEqualCond != null && !andEqualCond.isEmpty()) {
                    for (Iterator<String> it = andEqualCond.keySet().iterator(); it.hasNext(); ) {
                        String key = it.next();
                        Object obj = andEqualCond.get(key);
                        where.eq(key, obj);
                        // AND goes after an equal term when another equal key follows, or when
                        // not-equal terms will follow. This way no dangling AND is left at the
                        // end.
                        if (it.hasNext() || (andNotEqualCond != null && !andNotEqualCond.isEmpty())) {
                            where.and();
                        }
                    }
                }



                if (andNotEqualCond != null && !andNotEqualCond.isEmpty()) {
                    for (Iterator<String> it = andNotEqualCond.keySet().iterator(); it.hasNext(); ) {
                        String key = it.next();
                        Object obj = andNotEqualCond.get(key);
                        where.ne(key, obj);
                        if (it.hasNext()) {
                            where.and();
                        }
                    }
                }
            }
            PreparedQuery<T> preparedQuery = qb.prepare();
            res =  dao.countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Delegates with no not-equal conditions, so only equality terms are ANDed together.
     */
    @NonNull
    public List<T> query(@Nullable HashMap<String, Object> andEqualCond,
                         @Nullable String orderByColumnName,
                         boolean ascending,
                         @Nullable Long limit,
                         @Nullable Long offset) {
        checkUiThread();
        return query(andEqualCond,
                     null,
                     orderByColumnName,
                     ascending,
                     limit,
                     offset);
    }
    /**
     * Builds the WHERE the same way as countQuery, then adds optional ordering, limit and offset,
     * and reads every matching row. Returns an empty list on any exception, never null.
     */
    @NonNull
    public List<T> query(@Nullable HashMap<String, Object> andEqualsCond,
                         @Nullable HashMap<String, Object> andNotEqualsCond,
                         @Nullable String orderByColumnName,
                         boolean ascending,
                         @Nullable Long limit,
                         @Nullable Long offset) {
        checkUiThread();

        List<T> values = new ArrayList<>();

        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();

            if ((andEqualsCond != null && !andEqualsCond.isEmpty()) || (andNotEqualsCond != null && !andNotEqualsCond.isEmpty())) {
                Where<T, V> where = qb.where();

                if (andEqualsCond != null && !andEqualsCond.isEmpty()) {
                    Iterator<String> iterator = andEqualsCond.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object obj = andEqualsCond.get(key);
                        where.eq(key,
                                 obj);

                        // Same AND-joining rule as countQuery: join when more equal keys remain,
                        // or when not-equal terms are still to come.
                        if (iterator.hasNext() || (andNotEqualsCond != null && !andNotEqualsCond.isEmpty())) {
                            where.and();
                        }
                    }
                }

                if (andNotEqualsCond != null && !andNotEqualsCond.isEmpty()) {
                    Iterator<String> iterator = andNotEqualsCond.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object obj = andNotEqualsCond.get(key);
                        where.ne(key,
                                 obj);

                        if (iterator.hasNext()) {
                            where.and();
                        }
                    }
                }
            }
            if (orderByColumnName != null) {
                qb.orderBy(orderByColumnName,
                           ascending);
            }
            // Offset is applied only together with a positive limit. Example: limit null and
            // offset 10 gives no offset at all, and limit 0 is treated as no limit.
            if ((limit != null && limit > 0)) {
                qb.limit(limit);
                if ((offset != null && offset > 0)) {
                    qb.offset(offset);
                }
            }
            PreparedQuery<T> preparedQuery = qb.prepare();

            CloseableIterator<T> iterator = dao.iterator(preparedQuery);
            while (iterator.hasNext()) {
                values.add(iterator.next());
            }
            iterator.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Wraps the single sort column in a one-entry map and runs the batched OR query.
     */
    public List<T> query(String columnName,
                         List<Object> orArgValues,
                         String orderByColumnName,
                         boolean ascending,
                         Long limit) {
        checkUiThread();

        HashMap<String, Boolean> orderByAscending = new HashMap<>();
        orderByAscending.put(orderByColumnName,
                             ascending);
        return query(columnName,
                     orArgValues,
                     orderByAscending,
                     limit);

    }

    /**
     * Like the batched OR query, but each batch selects only projectionColumnName from the
     * database. The entities come back filled only from that column.
     */
    public List<T> queryWithProjection(String columnName,
                                       List<Object> orArgValues,
                                       String orderByColumnName,
                                       boolean ascending,
                                       String projectionColumnName,
                                       Long limit) {
        checkUiThread();

        HashMap<String, Boolean> orderByAscending = new HashMap<>();
        orderByAscending.put(orderByColumnName,
                             ascending);

        ArrayList<T> values = new ArrayList<>();
        ArrayList<Object> tempList = new ArrayList<>();

        // run the OR query in batches of values
        for (int i = 0; i < orArgValues.size(); i++) {
            tempList.add(orArgValues.get(i));
            // A batch is flushed at every index that is a nonzero multiple of 25, and at the last
            // index. Example with 60 values: indices 0–25 (26 values), 26–50 (25), then 51–59 (9).
            // An empty list runs no query and returns an empty list.
            if ((i!=0 && (i%25)==0) || i==orArgValues.size()-1) {
                values.addAll(orQueryWithProjection(columnName,
                                                    tempList,
                                                    orderByAscending,
                                                    projectionColumnName,
                                                    limit));
                tempList = new ArrayList<>();
            }
        }
        return values;

    }

    /**
     * Ordering and limit are applied inside each batch's query. The returned list is the batches'
     * results concatenated in batch order.
     */
    public List<T> query(String columnName,
                         List<Object> orArgValues,
                         HashMap<String, Boolean> orderByAscending,
                         Long limit) {
        checkUiThread();

        ArrayList<T> values = new ArrayList<>();
        ArrayList<Object> tempList = new ArrayList<>();

        // run the OR query in batches of values
        for (int i = 0; i < orArgValues.size(); i++) {
            tempList.add(orArgValues.get(i));
            if ((i!=0 && (i%25)==0) || i==orArgValues.size()-1) {
                values.addAll(orQuery(columnName,
                                      tempList,
                                      orderByAscending,
                                      limit));
                tempList = new ArrayList<>();
            }
        }
        return values;
    }

    /**
     * Runs one batch: builds the OR query, then reads every row through a closeable iterator.
     * Returns whatever was collected, or an empty list, if an exception occurs.
     */
    private List<T> orQuery(String columnName,
                            List<Object> orArgValues,
                            HashMap<String, Boolean> orderByAscending,
                            Long limit) {
        checkUiThread();

        List<T> values = new ArrayList<>();
        try {

            QueryBuilder<T, V> qb = orQueryBuilder(columnName,
                                                   orArgValues,
                                                   orderByAscending,
                                                   limit);

            PreparedQuery<T> preparedQuery = qb.prepare();

            CloseableIterator<T> iterator = dao.iterator(preparedQuery);
            while (iterator.hasNext()) {
                values.add(iterator.next());
            }
            iterator.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return values;
    }

    /**
     * Same as orQuery, but restricts the selected columns before the query is prepared.
     */
    private List<T> orQueryWithProjection(String columnName,
                                          List<Object> orArgValues,
                                          HashMap<String, Boolean> orderByAscending,
                                          String projectionColumnName,
                                          Long limit) {
        checkUiThread();

        List<T> values = new ArrayList<>();
        try {

            QueryBuilder<T, V> qb = orQueryBuilder(columnName,
                                                   orArgValues,
                                                   orderByAscending,
                                                   limit);
            // Must be called on the builder before prepare(), or the projection is not part of the
            // prepared statement.
            qb.selectColumns(projectionColumnName);

            PreparedQuery<T> preparedQuery = qb.prepare();

            CloseableIterator<T> iterator = dao.iterator(preparedQuery);
            while (iterator.hasNext()) {
                values.add(iterator.next());
            }
            iterator.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return values;
    }

    /**
     * Joins one equality term per value with OR. Example: values [3, 7] give col=3 OR col=7. Each
     * map entry adds an ORDER BY column, and a positive limit adds LIMIT.
     */
    private QueryBuilder<T, V> orQueryBuilder(String columnName,
                                              List<Object> orArgValues,
                                              HashMap<String, Boolean> orderByAscending,
                                              Long limit) throws SQLException {
        checkUiThread();

        QueryBuilder<T, V> qb = dao.queryBuilder();

        // An empty value list adds no WHERE clause, which would match every row. The public
        // batching callers never pass an empty batch.
        if (!orArgValues.isEmpty()) {
            Where<T, V> where = qb.where();

            for (int i = 0; i < orArgValues.size(); i++) {
                where.eq(columnName, orArgValues.get(i));
                if (i < orArgValues.size() -1) {
                    where.or();
                }
            }
        }

        // With several entries, the ORDER BY precedence follows HashMap iteration order, which the
        // map does not define.
        if (orderByAscending != null) {
            for (Iterator<String> iterator = orderByAscending.keySet().iterator(); iterator.hasNext(); ) {
                String orderByColumnName = iterator.next();
                Boolean ascending = orderByAscending.get(orderByColumnName);
                qb.orderBy(orderByColumnName, ascending);
            }
        }

        if (limit != null && limit > 0) {
            qb.limit(limit);
        }
        return qb;
    }

    /**
     * Uses SQL BETWEEN, so both low and high bounds are included. Ordering and a positive limit
     * are optional. Returns an empty list on failure.
     */
    public List<T> queryBetween(String columnNameBetween, Object low ,Object high, String orderByColumnName,
                                boolean ascending, Long limit) {
        checkUiThread();

        List<T> values = new ArrayList<>();

        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();
            Where<T, V> where = qb.where();

            where.between(columnNameBetween, low, high);

            if (orderByColumnName != null) {
                qb.orderBy(orderByColumnName,
                           ascending);
            }
            if ((limit != null && limit > 0)) {
                qb.limit(limit);
            }
            PreparedQuery<T> preparedQuery = qb.prepare();

            CloseableIterator<T> iterator = dao.iterator(preparedQuery);
            while (iterator.hasNext()) {
                values.add(iterator.next());
            }
            iterator.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Runs an unconditioned query returning every row. If it throws, the initial empty list is
     * returned.
     */
    public List<T> fetchAll() {
        checkUiThread();

        List<T> values = new ArrayList<>();
        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();
            PreparedQuery<T> preparedQuery = qb.prepare();
            values = dao.query(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Sets each column to its new value on rows matching any of the equality conditions. Example:
     * values {status:"done"} and conditions {id:1, code:"x"} give SET status='done' WHERE id=1 OR
     * code='x'. Returns ORMLite's updated-row count, or -1 on a SQLException.
     */
    public int updateAll(HashMap<String, Object> columnsAndNewValues, HashMap<String, Object> orEqualCond) {
        checkUiThread();

        int res = -1;
        try {
            UpdateBuilder<T, V> updateBuilder = dao.updateBuilder();

            // isEmpty is called on both maps, so neither may be null.
            if (!columnsAndNewValues.isEmpty()) {
                for (Iterator<String> iterator = columnsAndNewValues.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    Object obj = columnsAndNewValues.get(key);
                    updateBuilder.updateColumnValue(key,
                                                    obj);
                }
            }

            // An empty condition map adds no WHERE clause, so the update applies to every row of
            // the table.
            if (!orEqualCond.isEmpty()) {
                Where<T, V> where = updateBuilder.where();

                for (Iterator<String> iterator = orEqualCond.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    Object obj = orEqualCond.get(key);
                    where.eq(key, obj);
                    if (iterator.hasNext()) {
                        where.or();
                    }
                }
            }


            res = updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Matches with LIKE rather than equality, so a % in the value acts as a wildcard.
     * deleteBeginWith relies on this. Returns the deleted-row count, or -1 on failure.
     */
    public int delete(String fieldName, Object equals) {
        checkUiThread();

        int n = -1;
        try {
            DeleteBuilder<T, V> deleteBuilder = dao.deleteBuilder();

            deleteBuilder.where().like(fieldName, equals);
            n = dao.delete(deleteBuilder.prepare());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return n;
    }


    /**
     * Prepares one delete statement whose compared value is a placeholder, so it can be reused for
     * many ids. Returns null if preparation fails.
     */
    public Deleter buildDeleter(String fieldName, boolean eq) {
        checkUiThread();

        try {
            Deleter deleter = new Deleter();
            DeleteBuilder<T, V> deleteBuilder = dao.deleteBuilder();
            // The SelectArg is kept on the Deleter so commit can rebind it for each queued id.
            deleter.arg = new SelectArg();
            if (eq) {
                deleteBuilder.where().eq(fieldName, deleter.arg);
            } else {
                deleteBuilder.where().ne(fieldName, deleter.arg);
            }
            deleter.stmnt = deleteBuilder.prepare();
            return deleter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes rows matching any of the OR values, and also differing from every andNot value.
     * Example: or {"a", "b%"} and not {"bx"} give (col='a' OR col LIKE 'b%') AND (col2<>'bx').
     * Returns the deleted count, or -1 on failure.
     */
    public int delete(@Nullable String orColumnName, @Nullable List<Object> orValues, @Nullable String andNotColumnName, @Nullable List<Object> andNotValues) {
        checkUiThread();

        int result = -1;
        try {
            DeleteBuilder<T, V> deleteBuilder = dao.deleteBuilder();

            if (!TextUtils.isEmpty(orColumnName) || !TextUtils.isEmpty(andNotColumnName)) {
                Where<T, V> where = deleteBuilder.where();
                if (!TextUtils.isEmpty(orColumnName) && orValues != null && !orValues.isEmpty()) {
                    for (Iterator<Object> iterator = orValues.iterator(); iterator.hasNext(); ) {
                        Object value = iterator.next();
                        // Any value whose string form contains % is matched with LIKE and used as
                        // a pattern. All other values are matched with plain equality.
                        if (String.valueOf(value).contains("%")) {
                            where.like(orColumnName,
                                       value);
                        } else {
                            where.eq(orColumnName,
                                     value);
                        }
                        if (iterator.hasNext()) {
                            where.or();
                        }
                    }
                }

                if (!TextUtils.isEmpty(andNotColumnName) && andNotValues != null && !andNotValues.isEmpty()) {
                    for (Iterator<Object> iterator = andNotValues.iterator(); iterator.hasNext(); ) {
                        Object value = iterator.next();
                        where.ne(andNotColumnName,
                                 value);
                        if (iterator.hasNext()) {
                            where.and();
                        }
                    }
                }

                // ORMLite's and(Where, Where) combines the two most recent clauses on its stack:
                // the OR group and the AND-of-not-equals group. The arguments only satisfy the
                // signature. It runs only when both groups were built.
                if (!TextUtils.isEmpty(orColumnName) && orValues != null && !orValues.isEmpty() && !TextUtils.isEmpty(andNotColumnName) && andNotValues != null && !andNotValues.isEmpty()) {
                    where.and(where, where);
                }
            }

            result = dao.delete(deleteBuilder.prepare());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appends % to the prefix and uses the LIKE delete. Example: prefix "ab" deletes rows where
     * the field is LIKE 'ab%'.
     */
    public int deleteBeginWith(String fieldName, String beginWith) {
        checkUiThread();

        return delete(fieldName,
                      beginWith + "%");
    }

    /**
     * Returns 0 on failure, the same value a statement that changed nothing would return.
     */
    public int execRaw(String raw){
        checkUiThread();

        int res = 0;
        try {
            res = dao.executeRawNoArgs(raw);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Holds the prepared delete and its bound argument from buildDeleter, plus the ids queued for
     * removal. Call delete() to queue ids, then commit() to run them.
     */
    public class Deleter {

        PreparedDelete<T> stmnt;
        SelectArg         arg;
        /**
         * Ids are only appended. commit does not clear them, so a second commit repeats the same
         * deletes.
         */
        List<V>           ids = new ArrayList<>();

        public void delete(V id) {
            ids.add(id);
        }

        /**
         * Runs the queued deletes inside ORMLite's batch-task call. Unlike the other methods,
         * exceptions propagate to the caller.
         */
        public void commit() throws Exception {

            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (V id : ids) {
                        // Rebinding the shared argument before each execution makes one prepared
                        // statement delete per id. If the Deleter was built with eq false, each id
                        // deletes every row whose field differs from it.
                        arg.setValue(id);
                        dao.delete(stmnt);
                    }
                    return null;
                }
            });

        }

        /**
         * Returns the live list, not a copy, so changes to it alter what commit will delete.
         */
        public List<V> getIds() {
            return ids;
        }
    }

    private void checkUiThread() {
        if (Thread.currentThread().getName().contentEquals("main")) {
            //Its from the UI !!!
        }
    }
}
