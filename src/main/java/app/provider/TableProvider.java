/*
 * Implements a generic SQLite-backed content provider. At creation it scans the nested classes of
 * the provider classes for Record types that carry the Table annotation, and registers each one
 * under two matcher codes: an even code for the table directory and an odd code for a single row.
 * Each CRUD call maps its Uri to a code, looks up the table entry and runs SQL through a lazily
 * created open helper. Query parameters control conflict handling, replace, grouping, limits and
 * raw SQL. Writes notify the content resolver unless a transaction is open, and applyBatch wraps
 * its operations in one transaction and notifies only after it ends. Authorities resolved through
 * the package manager are cached in a process-wide map.
 */
package app.provider;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.provider.codes.IdCounter;
import app.provider.annotation.Table;
import provider.database.Record;
import provider.database.TimestampedTable;
import d.sp.util.SqlJoiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A base {@link android.content.ContentProvider} class.
 * This class uses internally a {@link android.database.sqlite.SQLiteOpenHelper} instance to manage provider database.
 * It registers internally all declared {@link java.lang.Class}es that represents data tables and provides some
 * facilities to manipulate such classes.
 */
public abstract class TableProvider extends ContentProvider {
    /* Constants */
    static final String _PROVIDER_LOG = "D::SP::0.1.6";
    /**
     * Prefix for the debug log lines written by the CRUD methods.
     */
    private static final String className = TableProvider.class.getName();

    /* Members */
    private static final AtomicReference<Map<ComponentName, String>> sharedMap = new AtomicReference<Map<ComponentName, String>>();
    /**
     * Stays null until the first call to getDbHelper; all database access goes through that
     * method.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Holds each table under both its directory code and its item code, so a lookup by either code
     * returns the same entry.
     */
    private final SparseArray<TableEntry> tableEntries = new SparseArray<TableEntry>();
    /**
     * An unmatched Uri yields NO_MATCH (-1), which every CRUD method checks before it looks up an
     * entry.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Copied from the manifest in attachInfo. When it is true, any request that sets the
     * ...use_raw_sql flag throws SecurityException.
     */
    private final AtomicBoolean exported = new AtomicBoolean(false);

    /**
     * @see {@link android.content.ContentProvider#applyBatch(java.util.ArrayList)}
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        if (DebugFlags.debug) Log.d(_PROVIDER_LOG, className + "#applyBatch()");

        // Opening the writable database here makes sure the helper and the tables exist before any
        // operation runs. Each operation calls back into this provider's insert, update or delete,
        // which see inTransaction() as true and so skip their own notifications.
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();

        db.beginTransaction();
        final int size = operations.size();
        final ContentProviderResult[] result = new ContentProviderResult[size];
        // A set, so a Uri touched by several operations is notified only once after the batch.
        final Set<Uri> notifications = new HashSet<Uri>(operations.size());

        try {
            ContentProviderOperation operation;
            Uri uri;

            for(int i = 0; i < size; i++){
                operation = operations.get(i);
                uri = operation.getUri();
                try
                {
                    // apply receives the results gathered so far, which lets an operation refer
                    // back to an earlier operation's result by its index.
                    result[i] = operation.apply(this, result, i);
                    if(uri != null){
                        notifications.add(uri);
                    }
                }catch(final OperationApplicationException e){
                    Log.e(_PROVIDER_LOG, e.getMessage(), e);
                    if(uri != null){
                        // A failing operation whose Uri sets the
                        // ...allow_operation_application_exception flag to true is logged, its
                        // result slot stays null, and the batch goes on. Any other failure leaves
                        // the loop before setTransactionSuccessful, so endTransaction rolls back
                        // the whole batch.
                        if(ProviderUtils.getBooleanQueryParameter(uri, "4210a3a5-141f0147-11609534-6f7cc523.allow_operation_application_exception", false)){
                            notifications.add(uri);
                            continue;
                        }
                    }
                    throw e;
                }
            }
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        // Runs only after the transaction has ended; when the batch threw, this point is never
        // reached, so observers are not told about rolled-back changes.
        if(!notifications.isEmpty()){
            final ContentResolver resolver = getContext().getContentResolver();
            for(final Uri currentUri : notifications){
                resolver.notifyChange(currentUri, null);
            }
        }
        return result;
    }

    /**
     * @see {@link android.content.ContentProvider#attachInfo(android.content.Context, android.content.pm.ProviderInfo)}
     */
    @Override
    public void attachInfo(final Context context, final ProviderInfo provider) {
        // The framework's attach runs first, then the manifest's exported flag is stored; that
        // flag gates raw SQL in delete, insert, query and update.
        super.attachInfo(context, provider);
        exported.set(provider.exported);
    }

    /**
     * @see {@link android.content.ContentProvider#bulkInsert(android.net.Uri, android.content.ContentValues[])}
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {

        if (DebugFlags.debug) Log.d(_PROVIDER_LOG, className + "#bulkInsert() >> " + uri);

        // Bulk inserts accept only directory Uris (even codes). An item Uri or an unknown Uri
        // inserts nothing and returns 0, as does a table marked readOnly.
        final int matcher = matchUri(uri);
        if (matcher == UriMatcher.NO_MATCH || !TableEntry.isDirCode(matcher)) return 0;
        final TableEntry entry = getEntry(matcher);
        if (entry.table.readOnly()) return 0;
        final String tableName = entry.table.value();
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();

        final Integer onConflict;
        // The on_conflict value is parsed as the integer conflict algorithm for
        // insertWithOnConflict. A non-numeric value throws NumberFormatException before the
        // transaction starts, so nothing is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && !TextUtils.isEmpty(uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.on_conflict"))) {
            onConflict = Integer.parseInt(uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.on_conflict"));
        } else {
            onConflict = null;
        }

        // replace is read only when no on_conflict value is given, so on_conflict wins when both
        // are present.
        final boolean replace = onConflict != null ? false : ProviderUtils.getBooleanQueryParameter(uri, "4210a3a5-141f0147-11609534-6f7cc523.replace", false);
        db.beginTransaction();
        long id;
        int result = 0;

        try {
            for (final ContentValues currentValues : values) {
                // For timestamped tables, each missing date column is filled with the same current
                // time. A value the caller supplied is kept, and the caller's ContentValues
                // objects are changed in place.
                if (TimestampedTable.class.isAssignableFrom(entry.tableClass)) {
                    final long now = System.currentTimeMillis();
                    final String[] keys = new String[]{"_date_created", "_date_modified"};
                    for (int i = 0; i < 2; ++i) {
                        final String currentKey = keys[i];
                        if (!currentValues.containsKey(currentKey)) {
                            currentValues.put(currentKey, now);
                        }
                    }
                }
                if (onConflict != null) {
                    id = db.insertWithOnConflict(tableName, null, currentValues, onConflict);
                } else id = replace ? db.replace(tableName, null, currentValues) : db.insert(tableName, null, currentValues);
                // A negative id marks a row that was not written, so the count covers only rows
                // that went in; for example, 5 value sets with 2 rejected rows return 3.
                if (id >= 0) ++result;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sends one notification on the directory Uri after the commit, and only when at least one
        // row was written.
        if (result > 0) {
            final ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(uri, null);
        }
        return result;
    }

    /**
     * Lazily creates the database helper.
     * @return The database helper.
     */
    @SuppressWarnings("ConstantConditions")
    protected final SQLiteOpenHelper getDbHelper() {
        // The second null check inside the lock keeps two threads from both building a helper.
        // prepareDatabase always runs before the helper's constructor reads the file name and the
        // version.
        if (dbHelper == null) {
            synchronized (getClass()) {
                if (dbHelper == null) {
                    prepareDatabase();
                    dbHelper = new DatabaseHelper(getContext());
                }
            }
        }
        return dbHelper;
    }

    /**
     * @return All declared {@link java.lang.Class} that could have children providers declared as {@link java.lang.Class#getDeclaredClasses()}.
     */
    protected Class<?>[] getProviderClasses(){
        // Subclasses may return more classes. registerTables and createTables both scan the nested
        // classes of every class returned here, so the registered Uris and the created tables come
        // from the same list.
        return new Class<?>[]{getClass()};
    }

    /**
     * @see {@link ContentProvider#delete(android.net.Uri, String, String[]) }
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {

        if (DebugFlags.debug) Log.d(_PROVIDER_LOG, className + "#delete() >> " + uri + " -- MATCHER=" + matchUri(uri));

        final int matcher = matchUri(uri);
        // An unmatched Uri returns -1, while a readOnly table returns 0.
        if (matcher == UriMatcher.NO_MATCH) return -1;
        final TableEntry entry = getEntry(matcher);
        if (entry.table.readOnly()) return 0;
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        // When the ...use_raw_sql flag is set and the provider is not exported, the selection
        // string is run as a complete SQL statement and selectionArgs are unused. result stays 0
        // because execSQL reports no row count.
        final boolean execSql = ProviderUtils.getBooleanQueryParameter(uri, "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", false);
        int result = 0;

        if (execSql) {
            if (exported.get()) {
                throw new SecurityException("Using parameter '4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql' within an exported provider is NOT allowed");
            } else {
                try {
                    db.execSQL(selection);
                } catch (Throwable t) {
                    Log.e(_PROVIDER_LOG, t.getMessage(), t);
                    throw t;
                }
            }
        } else {
            if (TableEntry.isDirCode(matcher)) {
                result = db.delete(entry.table.value(), selection, selectionArgs);
            } else {
                // For an item Uri, the row id taken from the last path segment is ANDed with any
                // caller selection. For example, a Uri ending in /7 with the selection "done=1"
                // deletes where _id=7 AND done=1.
                String reduceSelection = "_id=" + uri.getLastPathSegment();
                if (selection != null) reduceSelection += " AND " + selection;
                result = db.delete(entry.table.value(), reduceSelection, selectionArgs);
            }
        }
        // Skipped while a transaction is open, because applyBatch notifies later. Otherwise it
        // fires when rows were deleted, when the delete had no selection, or after raw SQL, even
        // if nothing changed.
        if(!db.inTransaction() && (result > 0 || selection == null || execSql)){

            final ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(uri, null);
        }

        return result;
    }

    /**
     * Registers all annotated table classes declared inside the provider classes.
     */
    protected void registerTables() {
        // Only nested classes that both extend Record and carry the Table annotation are
        // registered; every other nested class is ignored.
        final Class<?>[] providerClasses = getProviderClasses();
        Class<?>[] innerClasses;
        for (final Class<?> providerClass : providerClasses) {
            innerClasses = providerClass.getDeclaredClasses();
            int length = innerClasses.length;
            for (int i = 0; i < length; ++i) {
                final Class<Record> tableClass;
                // The unchecked cast cannot fail at runtime; the isAssignableFrom test is what
                // filters out classes that are not records.
                if (Record.class.isAssignableFrom((tableClass = (Class<Record>) innerClasses[i])) && tableClass.isAnnotationPresent(Table.class)) {
                    registerTable(tableClass);
                }
            }
        }
    }

    /**
     * @see {@link android.content.ContentProvider#getType(android.net.Uri)}
     */
    @Override
    public String getType(final Uri uri) {
        // The MIME type depends only on the parity of the code and on the Uri authority, not on
        // which table matched.
        final int matcher = matchUri(uri);
        if (matcher == UriMatcher.NO_MATCH) return null;
        if (TableEntry.isDirCode(matcher)) {
            return ProviderUtils.dirMimeType(uri.getAuthority());
        } else if (TableEntry.isItemCode(matcher)) {
            return ProviderUtils.itemMimeType(uri.getAuthority());
        }
        return null;
    }

    /**
     * @see {@link ContentProvider#insert(android.net.Uri, android.content.ContentValues)}
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        if (DebugFlags.debug) Log.d(_PROVIDER_LOG, className + "#insert() >> " + uri);

        final int matchId = matchUri(uri);
        // Inserts accept only directory Uris, so an item Uri returns null, as does a readOnly
        // table.
        if (matchId == UriMatcher.NO_MATCH || !TableEntry.isDirCode(matchId)) return null;
        final TableEntry entry = getEntry(matchId);
        if (entry.table.readOnly()) return null;
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        long id;
        Uri resultUri;
        final Integer onConflict;
        final boolean execSql = ProviderUtils.getBooleanQueryParameter(uri, "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", false);
        if(execSql){
            if(exported.get()){
                throw new SecurityException("Using parameter '4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql' within an exported provider is NOT allowed");
            }else{
                // In raw SQL mode the statement comes from the ...raw_sql query parameter, not
                // from values. id is set to -1, so the call returns the table's base Uri instead
                // of a row Uri. If the statement is missing, the call returns null without
                // touching the database.
                final String execRawSql = uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.raw_sql");
                if(!TextUtils.isEmpty(execRawSql)) {
                    db.execSQL(execRawSql);
                    id = -1;
                }else{
                    if(DebugFlags.debug) Log.w(_PROVIDER_LOG, className + " -> requested to use raw SQL but missing parameter: 4210a3a5-141f0147-11609534-6f7cc523.raw_sql -> ingoring this request...");
                    return null;
                }
            }
        } else {

            // For timestamped tables, each missing date column gets the same current time, written
            // into the caller's values.
            if (TimestampedTable.class.isAssignableFrom(entry.tableClass)) {
                final long now = System.currentTimeMillis();
                final String[] keys = new String[]{"_date_created", "_date_modified"};
                for (int i = 0; i < 2; ++i) {
                    final String currentKey = keys[i];
                    if (!values.containsKey(currentKey)) {
                        values.put(currentKey, now);
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                final String paramOnConflict = uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.on_conflict");
                // The value is parsed on every call; a non-numeric value throws
                // NumberFormatException before anything is written.
                onConflict = TextUtils.isEmpty(paramOnConflict) ? null : Integer.parseInt(paramOnConflict);
            } else {
                onConflict = null;
            }
            // Like bulkInsert, replace is read only when on_conflict is absent.
            final boolean replace = onConflict == null && ProviderUtils.getBooleanQueryParameter(uri, "4210a3a5-141f0147-11609534-6f7cc523.replace", false);

            if (onConflict != null) {
                id = db.insertWithOnConflict(entry.table.value(), null, values, onConflict);
            } else id = replace ? db.replace(entry.table.value(), null, values) : db.insert(entry.table.value(), null, values);
        }
        // A failed normal insert returns null. The raw SQL path always continues, because its -1
        // id is set on purpose.
        if (id < 0 && !execSql) return null;

        // The result is built from the request's authority and the table class.
        final Uri baseUri = ProviderUtils.buildContentUri(uri.getAuthority(), entry.tableClass);
        if (id >= 0) {
            // For example, an insert that gets id 12 returns the base Uri with /12 appended, and
            // observers of that row Uri are notified.
            resultUri = ContentUris.withAppendedId(baseUri, id);
            if(!db.inTransaction()){

                final ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(resultUri, null);
            }
        } else {
            // Raw SQL has no row id, so the notification and the result both use the table's base
            // Uri.
            if(!db.inTransaction()){

                final ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(baseUri, null);
            }
            resultUri = baseUri;
        }
        return resultUri;
    }

    /**
     * @see {@link android.content.ContentProvider#onCreate() }
     */
    @Override
    public boolean onCreate() {
        // Only registers the Uri patterns; the database is not opened until a CRUD call reaches
        // getDbHelper. getContext() works here because attachInfo sets the context before onCreate
        // runs.
        registerTables();
        return true;
    }

    /**
     * @see {@link ContentProvider#query(android.net.Uri, String[], String, String[], String)}
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

        if (DebugFlags.debug) Log.d(_PROVIDER_LOG, className + "#query() >> " + uri);

        final int matchId = matchUri(uri);
        if (matchId == UriMatcher.NO_MATCH) return null;
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();

        Cursor result;
        final boolean execSql;
        // In raw mode, selection is the whole SQL text and selectionArgs are bound to it;
        // projection and sortOrder are ignored.
        if ((execSql = ProviderUtils.getBooleanQueryParameter(uri, "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", false))) {
            if (exported.get()) {
                throw new SecurityException("Using parameter '4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql' within an exported provider is NOT allowed");
            } else {
                result = db.rawQuery(selection, selectionArgs);
            }
        } else {
            final TableEntry entry = getEntry(matchId);
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(entry.table.value());
            if (!TableEntry.isDirCode(matchId)) {
                // The '#' in the item pattern matches only digits, so this segment is always a
                // numeric id.
                builder.appendWhere("_id=" + uri.getLastPathSegment());
            }
            // The caller's sort order wins; otherwise the annotation's defaultSortOrder is used.
            // An empty result is turned into null so that no ORDER BY is added.
            String resolvedSortOrder = sortOrder;
            if (TextUtils.isEmpty(resolvedSortOrder) && !TextUtils.isEmpty(entry.table.defaultSortOrder())) {
                resolvedSortOrder = entry.table.defaultSortOrder();
            }
            if(TextUtils.isEmpty(resolvedSortOrder)){
                resolvedSortOrder = null;
            }

            // group_by, having and limit come from query parameters; a missing parameter is null
            // and its clause is left out.
            result = builder.query(db, projection, selection, selectionArgs, uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.group_by"), uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.having"), resolvedSortOrder, uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.limit"));
        }

        if (result != null) {
            // The cursor watches the request Uri and the Uris below it, so a notifyChange on a row
            // Uri ending in /12 also reaches a cursor opened on the directory.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return result;
    }

    /**
     * @see {@link ContentProvider#update(android.net.Uri, android.content.ContentValues, String, String[])}
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

        if (DebugFlags.debug) Log.d(_PROVIDER_LOG, className + "#update() >> " + uri);

        final int matchId = matchUri(uri);
        // An unmatched Uri returns -1, while a readOnly table returns 0.
        if (matchId == UriMatcher.NO_MATCH) return -1;
        final TableEntry entry = getEntry(matchId);
        if (entry.table.readOnly()) return 0;
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final boolean execSql = ProviderUtils.getBooleanQueryParameter(uri, "4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", false);
        final int result;

        // In raw mode, selection holds the complete statement, values and selectionArgs are
        // unused, and 0 is returned.
        if(execSql){
            if(exported.get()){
                throw new SecurityException("Using parameter '4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql' within an exported provider is NOT allowed");
            }
            try
            {
                db.execSQL(selection);
            }catch(final Throwable t){
                Log.e(_PROVIDER_LOG, t.getMessage(), t);
                throw t;
            }
            result = 0;
        }else {
            // Only _date_modified is stamped on update, so _date_created keeps its stored value.
            if (TimestampedTable.class.isAssignableFrom(entry.tableClass)) {
                if (!values.containsKey("_date_modified")) {
                    values.put("_date_modified", System.currentTimeMillis());
                }
            }
            final Integer onConflict;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                final String paramOnConflict = uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.on_conflict");
                onConflict = TextUtils.isEmpty(paramOnConflict) ? null : Integer.parseInt(paramOnConflict);
            } else {
                onConflict = null;
            }
            final String tableName = entry.table.value();
            if(TableEntry.isDirCode(matchId)) {
                if(onConflict != null){
                    result = db.updateWithOnConflict(tableName, values, selection, selectionArgs, onConflict);
                }else
                {
                    result = db.update(tableName, values, selection, selectionArgs);
                }
            }else{
                String reduceSelection = "_id=" + uri.getLastPathSegment();
                // For an item Uri, the row id filter is joined with the caller's selection through
                // SqlJoiner, so only that one row can change.
                if (selection != null) reduceSelection = SqlJoiner.join(new Object[]{reduceSelection, "AND", selection});
                if(onConflict != null){
                    result = db.updateWithOnConflict(tableName, values, reduceSelection, selectionArgs, onConflict);
                }else {
                    result = db.update(tableName, values, reduceSelection, selectionArgs);
                }
            }
        }

        // Notifies when rows changed or after raw SQL, except while a transaction is open.
        if(!db.inTransaction() && (result > 0 || execSql)){
            final ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(uri, null);
        }

        return result;
    }

    /**
     * Safe provider information query.
     * @param context A context instance.
     * @param theName The component name of the provider to be resolved.
     * @param flags Flags used to resolve provider {@link android.content.pm.PackageManager#GET_META_DATA}.
     * @return The provider info or null if not found.
     */
    public static ProviderInfo getProviderInfo(final Context context, final ComponentName theName, final int flags){
        // From Gingerbread on, the package manager resolves the provider directly; a missing
        // component is logged and null is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try
            {
                return context.getPackageManager().getProviderInfo(theName, flags);
            }catch(final PackageManager.NameNotFoundException e){
                Log.e(_PROVIDER_LOG, e.getMessage(), e);
            }
            return null;
        }

        try{
            // On older releases the package's provider list is fetched, with GET_PROVIDERS added
            // to the caller's flags so the list is filled, and then searched by class name.
            final PackageInfo pkg = context.getPackageManager().getPackageInfo(theName.getPackageName(), PackageManager.GET_PROVIDERS | flags);
            if(pkg.providers == null) return null;
            final String targetName = theName.getClassName();
            for(final ProviderInfo p : pkg.providers){
                if(TextUtils.equals(targetName, p.name)){
                    return p;
                }
            }
        }catch(final PackageManager.NameNotFoundException e){
            Log.e(_PROVIDER_LOG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Safe provider information query.
     * @param context A context instance.
     * @param classProvider A provider to be resolved.
     * @param flags Flags used to resolve provider {@link android.content.pm.PackageManager#GET_META_DATA}.
     * @return The provider info or null if not found.
     */
    public static ProviderInfo getProviderInfo(final Context context, final Class<? extends ContentProvider> classProvider, final int flags){
        return getProviderInfo(context, new ComponentName(context, classProvider), flags);
    }

    /**
     * Gets declared provider authority.
     * @param context A context instance.
     * @param name The provider name.
     * @return The provider authority or null if no such provider exists.
     */
    public static String getAuthority(final Context context, final ComponentName name){
        // containsKey is used rather than a null check, so a cached null is returned too, and a
        // provider that cannot be resolved is looked up only once per process.
        final Map<ComponentName, String> map = sharedMap();
        if(map.containsKey(name)) return map.get(name);

        final ProviderInfo info = getProviderInfo(context, name, 0);
        final String authority = info != null ? info.authority : null;
        map.put(name, authority);

        return authority;
    }

    /**
     * Gets declared provider authority.
     * @param context A context instance.
     * @param providerClass The provider class.
     * @return The provider authority or null if no such provider exists.
     */
    public static String getAuthority(final Context context, final Class<? extends ContentProvider> providerClass){
        return getAuthority(context, new ComponentName(context, providerClass));
    }

    /**
     * Called when a new database is created.
     * @param db The SQLite database.
     */
    protected void onPostCreate(final SQLiteDatabase db) {
    }

    /**
     * @see SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
     * @param db The SQLite database.
     * @param oldVersion old version.
     * @param newVersion new version.
     */
    protected void onDowngradeSchema(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * @return By default is returned constant value 1.
     */
    protected int getDatabaseVersion(){
        // Passed to the helper as the schema version; a subclass that returns a higher number
        // makes the helper call onUpgradeSchema on the next open.
        return 1;
    }

    /**
     * Called before database {@link SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase) }
     * @param db The {@link android.database.sqlite.SQLiteDatabase} instance.
     */
    protected void onPreCreate(final SQLiteDatabase db) {
    }

    /**
     * @see SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     * @param db The SQLite database.
     * @param oldVersion Old version.
     * @param newVersion New version.
     */
    protected void onUpgradeSchema(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * @see SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
     * @param db The database that have been opened by derived {@link android.database.sqlite.SQLiteOpenHelper} class.
     */
    protected void onOpenDatabase(final SQLiteDatabase db) {
    }

    /**
     * Called before {@link android.database.sqlite.SQLiteDatabase} creation.
     */
    protected void prepareDatabase() {}

    protected final void registerTable(final Class<? extends Record> tableClass){
        // Uses the cached authority of this concrete provider class, so every table registered
        // through this method shares one authority.
        registerTable(getAuthority(getContext(), getClass()), tableClass);
    }

    /**
     * Registers both table directory and table item path. A table item path can be recognized as a directory but with
     * last path segment as a numerical value pointing an unique table row. Both (dir/item) paths are registered with the
     * same authority and are automatically generated by this method. A directory is generated from table name declared
     * by using {@link app.provider.annotation.Table} annotation and item is generated as directory plus suffix
     * {@code '/#'}. Both order of generation is important and it will define how a given {@link android.net.Uri} is
     * matched internally by a provider implementation.
     *
     * @param authority The provider authority.
     * @param tableClass The record class annotated with the table declaration.
     */
    protected final void registerTable(final String authority, final Class<? extends Record> tableClass) {
        registerEntry(authority, new TableEntry(tableClass));
    }

    /**
     * Adds the entry to list of entries and register its directory and item paths.
     * @param authority The provider authority.
     * @param entry The entry to be registered.
     */
    protected final void registerEntry(final String authority, final TableEntry entry){
        // Both codes point to the same entry. The item pattern is the directory path plus '/#',
        // which UriMatcher matches only when the last segment is numeric; for example, a path
        // notes gives notes for the directory and notes/5 for a row.
        tableEntries.put(entry.dirCode, entry);
        tableEntries.put(entry.itemCode, entry);
        uriMatcher.addURI(authority, entry.path, entry.dirCode);
        uriMatcher.addURI(authority, entry.path + "/#", entry.itemCode);
    }

    protected final TableEntry getEntry(final int code){
        // Returns null for a code that was never registered; the CRUD methods rule out NO_MATCH
        // before they call this.
        return tableEntries.get(code);
    }

    /**
     * @return The database file name. By default, provider uses manifest declared meta-data attribute 'databaseFileName'.
     */
    protected String getDatabaseFileName() {
        // Reads the databaseFileName meta-data from this provider's manifest entry. Each null
        // return here is passed on as the helper's file name.
        final ProviderInfo info = getProviderInfo(getContext(), getClass(), PackageManager.GET_META_DATA);

        if(info == null) return null;

        Bundle metaData = info.metaData;
        if(metaData == null) return null;

        Object databaseName = metaData.get("databaseFileName");

        if(databaseName == null) return null;

        // An Integer value is treated as a resource id and resolved through getString; an invalid
        // id is logged and gives null.
        if(databaseName instanceof Integer){
            try{
                return getContext().getString(((Integer)databaseName).intValue());
            }catch(final Throwable t){
                Log.e(_PROVIDER_LOG, t.getMessage(), t);
                return null;
            }
        }
        return databaseName.toString();
    }

    protected int matchUri(final Uri uri){
        return uriMatcher.match(uri);
    }

    protected final static Map<ComponentName, String> sharedMap(){
        // Builds one synchronized map per process on first use. If two threads race, compareAndSet
        // keeps the first map and the loser's map is discarded, so all callers share the same map.
        Map<ComponentName, String> map = sharedMap.get();

        if(map != null) return map;

        map = Collections.synchronizedMap(new HashMap<ComponentName, String>());

        return !sharedMap.compareAndSet(null, map) ? sharedMap.get() : map;
    }

    /**
     * A tuple that obtains pre-loaded table annotations.
     */
    public static class TableEntry {
        public final Class<? extends Record> tableClass;
        public final Table table;
        /**
         * Uri path segment derived from the Table annotation through
         * ProviderUtils.resolveAuthority.
         */
        public final String path;
        private final int dirCode;
        private final int itemCode;

        public TableEntry(final Class<? extends Record> tableClass){
            this.tableClass = tableClass;
            this.table = tableClass.getAnnotation(Table.class);
            this.path = ProviderUtils.resolveAuthority(table);
            // The parity of each code encodes the Uri kind that isDirCode and isItemCode test.
            this.dirCode = IdCounter.nextEven();
            this.itemCode = IdCounter.nextOdd();
        }

        public final static boolean isDirCode(final int code){
            // Even codes are directories and odd codes are items. NO_MATCH is -1, and -1 % 2 is
            // -1, so isItemCode reports true for it; callers must rule out NO_MATCH first.
            return code % 2 == 0;
        }

        public final static boolean isItemCode(final int code) {
            return code % 2 != 0;
        }
    }

    protected class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(final Context context) {
            // The file name and the version come from overridable provider methods and are read
            // once, when the helper is built.
            super(context, TableProvider.this.getDatabaseFileName(), null, TableProvider.this.getDatabaseVersion());
        }

        protected void createTables(final SQLiteDatabase db) {
            final List<String> sqlList = new ArrayList<String>();
            boolean foreignKeys = false;
            final Class<?>[] providers = TableProvider.this.getProviderClasses();

            String sql;
            boolean[] outFlags;

            for (final Class<?> parent : providers) {
                for (final Class<?> child : parent.getDeclaredClasses()) {
                    // outFlags[0] is set when the created table needs foreign key support
                    outFlags = new boolean[]{false};
                    if (!TextUtils.isEmpty(sql = ProviderUtils.createTableSql(child, outFlags))) {
                        sqlList.add(sql);
                        if (outFlags[0]) {
                            foreignKeys = true;
                        }
                    }
                }
            }
            if (foreignKeys) {
                // Issued only when at least one table asked for foreign key support.
                db.execSQL(SqlJoiner.join(new Object[]{"PRAGMA", "foreign_keys = ON;"}));
            }
            for (final String sqlStr : sqlList) {
                db.execSQL(sqlStr);
            }
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // The subclass hooks run in a fixed order around table creation: onPreCreate, the
            // tables, then onPostCreate.
            TableProvider.this.onPreCreate(db);
            createTables(db);
            TableProvider.this.onPostCreate(db);
        }

        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Delegates to the subclass hook, which does nothing by default.
            TableProvider.this.onDowngradeSchema(db, oldVersion, newVersion);
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            super.onOpen(db);
            // The pragma in createTables is a no-op inside onCreate's transaction, and each open needs it again
            if (!db.isReadOnly()) db.execSQL(SqlJoiner.join(new Object[]{"PRAGMA", "foreign_keys = ON;"}));
            // The subclass hook runs after foreign keys have been turned on for a writable
            // database.
            TableProvider.this.onOpenDatabase(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Delegates to onUpgradeSchema, which does nothing by default, so raising the version
            // changes no tables unless a subclass overrides it.
            TableProvider.this.onUpgradeSchema(db, oldVersion, newVersion);
        }
    }
}
