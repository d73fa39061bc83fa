/*
 * Serves files on disk through content URIs whose single path segment is matched against this
 * provider's authority, and reports a display name, size and MIME type for them. attachInfo copies
 * the manifest's exported and grantUriPermissions flags, and onCreate builds the shared
 * UriMatcher. Every read entry point first requires the provider to be unexported and able to
 * grant URI permissions, then requires a match, then turns the URI path into a File through
 * getFile. openAssetFile wraps openFile, and the write operations are inherited from
 * ReadOnlyProvider.
 */
package app.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class HellFileProvider extends ReadOnlyProvider {
    /**
     * Columns that query reports when the caller passes no projection.
     */
    private static final String[] DEFAULT_PROJECTION = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    protected static File getFileForUri(UriMatcher uriMatcher, Uri uri) {
        if (uriMatcher.match(uri) == 0) {
            return new File(uri.getPath());
        }

        return null;
    }

    protected static UriMatcher buildUriMatcher(Context context, Class<? extends HellFileProvider> clazz) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // "*" matches any text within one segment, so a URI with no path segment or with two or
        // more segments gets NO_MATCH (-1).
        matcher.addURI(TableProvider.getAuthority(context, clazz), "*", 0);
        return matcher;
    }

    // Private variables
    private UriMatcher uriMatcher;
    /**
     * Starts true so that every call is refused until attachInfo has copied the manifest values.
     */
    private boolean exported = true;
    private boolean grantUriPermissions = false;

    /**
     * Both checks must pass. An exported provider is refused first, and an unexported one is still
     * refused if it cannot grant URI permissions. Each refusal logs an error on every call.
     */
    private final boolean isAccessAllowed() {
        if (exported) {
            Log.e("D::SP::0.1.6", HellFileProvider.class.getName() + " should NOT be exported");
            return false;
        } else if (!grantUriPermissions) {
            Log.e("D::SP::0.1.6", HellFileProvider.class.getName() + " should be allowed to grant its URIs permissions");
            return false;
        }

        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo providerInfo) {
        super.attachInfo(context, providerInfo);

        this.exported = providerInfo.exported;
        this.grantUriPermissions = providerInfo.grantUriPermissions;
    }

    @Override
    public String getType(Uri uri) {
        if (!isAccessAllowed()) {
            return null;
        } else if (uriMatcher.match(uri) != 0) {
            return null;
        }

        // Resolution order: an explicit query parameter wins, then the extension of the full URI
        // string through MimeTypeMap, then an item type built from the authority. The result is
        // therefore never null once access and matching pass; for example, a.png with no parameter
        // gives image/png.
        String mimeType = uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.MIME_TYPE");

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        if (TextUtils.isEmpty(mimeType)) {
            // Yields "vnd.android.cursor.item/vnd." followed by the authority.
            mimeType = ProviderUtils.itemMimeType(TableProvider.getAuthority(getContext(), HellFileProvider.class));
        }

        return mimeType;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();

        // The matcher is set only here, so every access method relies on onCreate having run
        // first.
        this.uriMatcher = buildUriMatcher(context, HellFileProvider.class);
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isAccessAllowed()) {
            return null;
        } else if (uriMatcher.match(uri) != 0) {
            return null;
        }

        final File file = getFile(uri);

        // Ensure file exists and we can read
        if (file != null && file.canRead()) {
            // Offset 0 and unknown length make the descriptor cover the whole file, opened by
            // openFile with the same mode.
            return new AssetFileDescriptor(openFile(uri, mode), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isAccessAllowed()) {
            return null;
        } else if (uriMatcher.match(uri) != 0) {
            return null;
        }

        // A null, empty or unrecognised mode stays read-only. The mode is lowercased and tested by
        // the letters it contains, and the first match wins: "rwt" gives read-write plus truncate,
        // "rw" and "rwa" give read-write, "wt" gives write-only plus truncate, "wa" gives
        // write-only plus append, "w" gives write-only, and "r" gives read-only.
        int modeBits = ParcelFileDescriptor.MODE_READ_ONLY;

        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toLowerCase();

            final boolean readStatus = mode.contains("r");
            final boolean writeStatus = mode.contains("w");
            final boolean truncateStatus = mode.contains("t");
            final boolean appendStatus = mode.contains("a");

            if (readStatus && writeStatus && truncateStatus) {
                modeBits =
                        ParcelFileDescriptor.MODE_READ_WRITE
                                | ParcelFileDescriptor.MODE_TRUNCATE;
            } else if (readStatus && writeStatus) {
                modeBits = ParcelFileDescriptor.MODE_READ_WRITE;
            } else if (writeStatus && truncateStatus) {
                modeBits =
                        ParcelFileDescriptor.MODE_WRITE_ONLY
                                | ParcelFileDescriptor.MODE_TRUNCATE;
            } else if (writeStatus && appendStatus) {
                modeBits =
                        ParcelFileDescriptor.MODE_WRITE_ONLY
                                | ParcelFileDescriptor.MODE_APPEND;
            } else if (!readStatus && writeStatus) {
                modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY;
            }
        }

        final File file = getFile(uri);

        // The file must exist as a regular file and be readable, whatever mode was asked for.
        // Otherwise null is returned rather than an exception.
        if (file != null && file.isFile() && file.canRead()) {
            return ParcelFileDescriptor.open(file, modeBits);
        }

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if (!isAccessAllowed()) {
            return null;
        } else if (uriMatcher.match(uri) != 0) {
            return null;
        }

        final File file = getFile(uri);

        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        // The cursor always has exactly one row. Columns other than display name and size are
        // filled with null, and a null file leaves both of those null too. For a path that does
        // not exist, File.length() reports 0.
        final MatrixCursor cursor = new MatrixCursor(projection);
        final MatrixCursor.RowBuilder row = cursor.newRow();

        for (final String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                row.add(file != null ? file.getName() : null);
            } else if (OpenableColumns.SIZE.equals(col)) {
                if (file != null) {
                    row.add(file.length());
                } else {
                    row.add(null);
                }
            } else {
                row.add(null);
            }
        }

        return cursor;
    }

    protected File getFile(Uri uri) {
        return getFileForUri(uriMatcher, uri);
    }
}
