/*
 * Serves files packaged in the application's assets through content URIs under this provider's own
 * authority, and refuses every write. attachInfo stores the authority, and each read first checks
 * that the URI carries it. openAssetFile maps the URI path to an asset and returns its descriptor.
 * openFile reuses that descriptor and streams the asset through a pipe. query reports a display
 * name and the asset's length, and getType takes an explicit query parameter or guesses from the
 * extension.
 */
package app.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.provider.codes.SetOnce;
import app.provider.codes.StreamUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Read-only provider that serves files from the application's assets.
 */
public final class RafProvider extends ContentProvider {
    /**
     * Holds the authority from attachInfo; matchesAuthority compares each incoming URI against it.
     */
    private final SetOnce<String> authorityHolder = new SetOnce<>(null);


    /**
     * A null URI, or one whose authority differs from the stored one, is rejected.
     */
    private final boolean matchesAuthority(Uri uri) {
        if (uri == null) {
            return false;
        }

        String authority = authorityHolder.get();

        return TextUtils.equals(authority, uri.getAuthority());
    }


    @Override
    public final void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        authorityHolder.trySet(info.authority);
    }


    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        // Write operations change nothing and never throw: counts come back as -1, and insert and
        // applyBatch return null.
        return -1;
    }

    @Override
    public final int delete(Uri uri, String selection,
                            String[] selectionArgs) {
        return -1;
    }

    @Override
    public final String getType(Uri uri) {
        if (!matchesAuthority(uri)) {
            return null;
        }

        // Unlike HellFileProvider there is no authority-based fallback, so an unknown extension
        // with no parameter yields null.
        String mimeType = uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.raf.type");

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        return mimeType;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri,
                                                   String mode) throws FileNotFoundException {
        if (DebugFlags.debug) {
            Log.i("D::SP::0.1.6", "4210a3a5-141f0147-11609534-6f7cc523.raf::openAssetFile() -> " + uri + " -> mode=" + mode);
        }

        // Validate URI
        if (!matchesAuthority(uri)) {
            return null;
        }

        // Validate mode
        if (mode != null && !mode.equalsIgnoreCase("r")) {
            // Only a null mode or "r" in any case reaches the asset; anything else, such as "rw",
            // is logged and refused with null.
            Log.e("D::SP::0.1.6", "4210a3a5-141f0147-11609534-6f7cc523.raf::openAssetFile() -> " + uri + " -> mode not supported: " + mode);
            return null;
        }

        try {
            final String path = uri.getPath();

            return getContext().getAssets().openFd(path.startsWith("/") ? path.substring(1) : path);
        } catch (Throwable e) {
            Log.e("D::SP::0.1.6", e.getMessage(), e);
        }

        return null;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri,
                                               String mode) throws FileNotFoundException {
        if (DebugFlags.debug) {
            Log.i("D::SP::0.1.6", "4210a3a5-141f0147-11609534-6f7cc523.raf::openFile() -> " + uri + " -> mode=" + mode);
        }

        // Mode checking and authority matching happen inside openAssetFile, so a refused URI gives
        // null here as well.
        final AssetFileDescriptor afd = openAssetFile(uri, mode);

        // A plain descriptor has no offset or length: the asset's bytes go through a pipe
        return afd == null ? null : openPipeHelper(uri, null, null, afd, new PipeDataWriter<AssetFileDescriptor>() {
            @Override
            public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, AssetFileDescriptor asset) {
                // openPipeHelper runs this writer on a background thread and returns the read end.
                // The input stream is closed when copying ends, and a copy failure is only logged,
                // so the reader sees the data end early.
                try (InputStream in = asset.createInputStream()) {
                    StreamUtils.copy(in, new FileOutputStream(output.getFileDescriptor()));
                } catch (IOException e) {
                    Log.e("D::SP::0.1.6", e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public final Cursor query(Uri uri, String[] projection,
                              String selection, String[] selectionArgs, String sortOrder) {
        if (DebugFlags.debug) {
            Log.i("D::SP::0.1.6", "4210a3a5-141f0147-11609534-6f7cc523.raf::query() -> " + uri);
        }

        // Validate URI
        if (!matchesAuthority(uri)) {
            return null;
        }

        // Ensure some column has at least to return
        String[] projectionRef = projection;
        if (projectionRef == null) {
            // Default columns so that the cursor has something to return when the caller passes no
            // projection.
            projectionRef = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }

        final MatrixCursor cursor = new MatrixCursor(projectionRef);
        final MatrixCursor.RowBuilder row = cursor.newRow();

        for (String columnName : projectionRef) {
            if (OpenableColumns.DISPLAY_NAME.equals(columnName)) {
                // An explicit name parameter wins over the last path segment, so a URI can present
                // an asset under a different file name.
                String filename = uri.getQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.raf.name");

                if (TextUtils.isEmpty(filename)) {
                    filename = uri.getLastPathSegment();
                }

                row.add(filename);
            } else if (OpenableColumns.SIZE.equals(columnName)) {

                long size;

                AssetFileDescriptor descr = null;
                try {
                    final String path = uri.getPath();

                    descr = getContext().getAssets().openFd(path.startsWith("/") ? path.substring(1) : path);

                    // The size is the length openFd reports for the asset. When the asset cannot
                    // be opened the column holds -1 rather than null, and the descriptor is closed
                    // either way.
                    size = descr.getLength();
                } catch (Throwable e) {
                    Log.e("D::SP::0.1.6", e.getMessage(), e);
                    size = -1;
                } finally {
                    if (descr != null) {
                        try {
                            descr.close();
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }

                row.add(size);

            } else {
                // Columns other than name and size are null, and the cursor always has exactly one
                // row.
                row.add(null);
            }
        }

        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values,
                            String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        return null;
    }
}
