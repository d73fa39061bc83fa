/*
 * Robolectric tests for TableProvider, through SimpleSettingsProvider and a small provider
 * declared here. The main test drives one Settings table through the resolver: insert, bulk
 * insert, update, the conflict and replace options, group by and limit, a batch, raw SQL and
 * delete. Each step checks values left by the steps before it. Options travel as query parameters
 * named OPTION plus a key, and with() builds them. The other tests build providers directly to
 * check that raw SQL is refused once exported, that unknown paths are rejected, that foreign keys
 * are enforced, and that a newer database still opens.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.provider.annotation.Column;
import app.provider.annotation.Table;
import d.sp.simplesettings.SimpleSettingsProvider;
import d.sp.simplesettings.SimpleSettingsProvider.Settings;
import provider.database.BaseTable;

@RunWith(RobolectricTestRunner.class)
public class TableProviderTest {

    /**
     * Prefix of every option query parameter name; the key is appended to it.
     */
    private static final String OPTION = "4210a3a5-141f0147-11609534-6f7cc523.";

    private Context context;
    private ContentResolver resolver;
    private String authority;
    private Uri uri;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        authority = TableProvider.getAuthority(context, SimpleSettingsProvider.class);
        // Table URI of Settings under the provider's authority; item URIs are this URI plus a row
        // id.
        uri = ProviderUtils.buildTableUri(authority, Settings.class);
    }

    /**
     * Returns the table URI with one option set, with the value turned into a string, such as
     * CONFLICT_IGNORE's int or "true".
     */
    private Uri with(String option, Object value) {
        return uri.buildUpon().appendQueryParameter(OPTION + option, String.valueOf(value)).build();
    }

    private static ContentValues row(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(Settings.COLUMN_KEY, key);
        values.put(Settings.COLUMN_VALUE, value);
        return values;
    }

    /**
     * Reads the value column of one row, or returns null once the row is gone.
     */
    private String valueOf(Uri item) {
        try (Cursor cursor = resolver.query(item, new String[]{Settings.COLUMN_VALUE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void uriOptionsOfARegisteredProvider() throws Exception {
        Uri item = resolver.insert(uri, row("a", "1"));
        long id = ContentUris.parseId(item);
        assertEquals(ContentUris.withAppendedId(uri, id), item);
        // Two rows with the same key "b" are both inserted, so the key alone does not reject
        // duplicates. Both rows count in the group-by and the delete below.
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[]{row("b", "2"), row("b", "3")}));
        assertEquals(1, resolver.update(item, row("a", "4"), null, null));
        assertEquals("4", valueOf(item));

        ContentValues same = row("a", "5");
        same.put(Settings._ID, id);
        // same carries the existing _ID, so with the ignore conflict option the insert returns
        // null and the value stays "4". The replace option then overwrites the row and returns the
        // same item URI.
        assertNull(resolver.insert(with("on_conflict", SQLiteDatabase.CONFLICT_IGNORE), same));
        assertEquals("4", valueOf(item));
        assertEquals(item, resolver.insert(with("replace", true), same));
        assertEquals("5", valueOf(item));

        // Groups by key all rows except the one keyed KEY_UID, sorted by key. The keys a and b
        // leave two groups, and the last one is b with its two rows.
        try (Cursor cursor = resolver.query(with("group_by", Settings.COLUMN_KEY),
                new String[]{Settings.COLUMN_KEY, "count(*)"}, Settings.COLUMN_KEY + "<>?",
                new String[]{Settings.KEY_UID}, Settings.COLUMN_KEY)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals("b", cursor.getString(0));
            assertEquals(2, cursor.getInt(1));
        }
        try (Cursor cursor = resolver.query(with("limit", 1), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }

        // The update changes the item to "6" and counts 1 row; the delete removes both b rows and
        // counts 2.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(item).withValue(Settings.COLUMN_VALUE, "6").build());
        batch.add(ContentProviderOperation.newDelete(uri)
                .withSelection(Settings.COLUMN_KEY + "=?", new String[]{"b"}).build());
        ContentProviderResult[] results = resolver.applyBatch(authority, batch);
        assertEquals(1, (int) results[0].count);
        assertEquals(2, (int) results[1].count);

        // With use_raw_sql, the selection is a complete SQL statement and the selection arguments
        // are its bindings.
        try (Cursor cursor = resolver.query(with("use_raw_sql", true),
                null, "SELECT value FROM simple_settings WHERE key=?", new String[]{"a"}, null)) {
            cursor.moveToFirst();
            assertEquals("6", cursor.getString(0));
        }
        assertEquals(1, resolver.delete(item, null, null));
        assertNull(valueOf(item));
    }

    @Test
    public void rawSqlIsRefusedOnceExported() {
        // Building the provider directly with exported set lets the test call query itself; raw
        // SQL must then throw SecurityException.
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        SimpleSettingsProvider provider = Robolectric.buildContentProvider(SimpleSettingsProvider.class)
                .create(info).get();
        try {
            provider.query(with("use_raw_sql", true), null, "SELECT 1", null, null);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void unknownPathsAndItemInsertsAreRejected() {
        Uri unknown = Uri.parse("content://" + authority + "/nothing");
        // For a path that matches no table, query gives null, delete gives -1 and bulk insert
        // gives 0. Inserting on an item URI also gives null.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertEquals(-1, resolver.delete(unknown, null, null));
        assertNull(resolver.insert(ContentUris.withAppendedId(uri, 1), row("c", "1")));
        assertEquals(0, resolver.bulkInsert(unknown, new ContentValues[]{row("c", "1")}));
    }

    /**
     * Provider with a single registered table, Child, whose parent column references the _ID of a
     * Parent table. It is registered with "fk", the same string the test uses as its authority.
     */
    public static class ForeignKeysProvider extends TableProvider {
        @Override
        protected void registerTables() {
            registerTable("fk", Child.class);
        }

        @Table("parents")
        public static class Parent implements BaseTable {
        }

        @Table("children")
        public static class Child implements BaseTable {
            @Column(type = Column.Type.INTEGER, foreignKey = true, foreignKeyReferenceTable = Parent.class,
                    foreignKeyReferenceColumn = BaseTable._ID)
            public static final String PARENT = "parent";
        }
    }

    @Test
    public void foreignKeysAreEnforced() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "fk";
        TableProvider provider = Robolectric.buildContentProvider(ForeignKeysProvider.class).create(info).get();
        ContentValues orphan = new ContentValues();
        orphan.put(ForeignKeysProvider.Child.PARENT, 1);
        // No parent row with _ID 1 exists, so the child fails its foreign key and insert returns
        // null.
        assertNull(provider.insert(Uri.parse("content://fk/children"), orphan));
    }

    @Test
    public void aNewerDatabaseOpensThroughTheDowngrade() {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        SimpleSettingsProvider newer = Robolectric.buildContentProvider(SimpleSettingsProvider.class).create(info).get();
        Uri item = newer.insert(uri, row("a", "1"));
        // Writes version 2 into the database file and closes the helper, so the query that follows
        // reopens it and must still read the row.
        newer.getDbHelper().getWritableDatabase().setVersion(2);
        newer.getDbHelper().close();
        assertEquals("1", valueOf(item));
    }
}
