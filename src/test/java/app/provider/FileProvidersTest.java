/*
 * Robolectric tests for two providers built on TableProvider. HellFileProvider serves app files
 * addressed by their absolute path under its authority. RafProvider describes assets by path and
 * opens them. Both read options from query parameters named OPTION plus a key, such as MIME_TYPE,
 * raf.type or raf.name, and these override the reported type or display name. All calls except the
 * last test's open go through the application's ContentResolver.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FileProvidersTest {

    /**
     * Prefix of every option query parameter name; the key is appended to it.
     */
    private static final String OPTION = "4210a3a5-141f0147-11609534-6f7cc523.";

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * The file's absolute path is appended to the provider's authority as the URI path.
     */
    private Uri hellUri(File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(TableProvider.getAuthority(context, HellFileProvider.class))
                .appendPath(file.getAbsolutePath()).build();
    }

    @Test
    public void hellFileProviderServesAppFiles() throws Exception {
        File file = new File(context.getFilesDir(), "note.hell");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("hello");
        }
        Uri uri = hellUri(file);

        // Without an option, the type is ProviderUtils' item MIME type for the authority; with
        // MIME_TYPE set, the given type wins.
        assertEquals(ProviderUtils.itemMimeType(uri.getAuthority()), resolver.getType(uri));
        assertEquals("text/x-hell", resolver.getType(
                uri.buildUpon().appendQueryParameter(OPTION + "MIME_TYPE", "text/x-hell").build()));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("note.hell", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 5 is the byte length of "hello".
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resolver.openInputStream(uri)))) {
            assertEquals("hello", reader.readLine());
        }

        // The provider accepts no rows: insert gives null and delete gives 0. A missing file opens
        // to null, and a path with an extra segment is not matched, so its query gives null.
        assertNull(resolver.insert(uri, new ContentValues()));
        assertEquals(0, resolver.delete(uri, null, null));
        assertNull(resolver.openInputStream(hellUri(new File(context.getFilesDir(), "missing"))));
        assertNull(resolver.query(uri.buildUpon().appendPath("more").build(), null, null, null, null));
    }

    @Test
    public void hellFileProviderAppendsInAppendMode() throws Exception {
        File file = new File(context.getFilesDir(), "log.hell");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("a");
        }
        // Mode "wa" writes in append mode, so the existing "a" is kept and 'b' follows it, giving
        // 2 bytes.
        try (OutputStream out = resolver.openOutputStream(hellUri(file), "wa")) {
            out.write('b');
        }
        assertEquals(2, file.length());
    }

    @Test
    public void rafProviderDescribesAssets() throws Exception {
        Uri uri = Uri.parse("content://" + TableProvider.getAuthority(context, RafProvider.class) + "/docs/none.json");

        // raf.type overrides the reported MIME type with the given value.
        assertEquals("text/x-raf", resolver.getType(
                uri.buildUpon().appendQueryParameter(OPTION + "raf.type", "text/x-raf").build()));
        try (Cursor cursor = resolver.query(
                uri.buildUpon().appendQueryParameter(OPTION + "raf.name", "shown.json").build(), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("shown.json", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // This asset's SIZE is reported as -1.
            assertEquals(-1, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // With a DISPLAY_NAME-only projection and no raf.name option, the name is the last path
        // segment.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("none.json", cursor.getString(0));
        }
        // The asset cannot be read, opened for writing or inserted into; each call gives null.
        assertNull(resolver.openInputStream(uri));
        assertNull(resolver.openAssetFileDescriptor(uri, "w"));
        assertNull(resolver.insert(uri, new ContentValues()));
    }

    @Test
    public void rafProviderOpensAnUncompressedAssetAsAFile() throws Exception {
        // Runs AsyncTask work on the calling thread, so the pipe is fully written before the test
        // reads from it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the host's pipe is a file: fill it first
        Uri uri = Uri.parse("content://" + TableProvider.getAuthority(context, RafProvider.class) + "/images/clock_font.png");
        try (ContentProviderClient client = resolver.acquireContentProviderClient(uri);
             InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(client.openFile(uri, "r"))) {
            // 0x89 followed by 'P' opens the standard PNG signature, which shows the asset's raw
            // bytes come through.
            assertEquals(0x89, in.read());
            assertEquals('P', in.read());
        }
    }
}
