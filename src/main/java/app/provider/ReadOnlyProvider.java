/*
 * Makes every write entry point of a TableProvider final and inert. With isWriteBlocked at its
 * default of false, inserts, updates, deletes and batches return zero or null and change nothing.
 * A subclass that overrides isWriteBlocked to return true makes each of them throw
 * UnsupportedOperationException instead.
 */
package app.provider;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;

import java.util.ArrayList;

/**
 * This {@link android.content.ContentProvider} is <em>READ-ONLY</em>
 */
public abstract class ReadOnlyProvider extends TableProvider {

    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // With the default hook the batch is ignored and null is returned, so callers get no
        // per-operation results.
        if (isWriteBlocked()) {
            throw new UnsupportedOperationException();
        }

        return null;
    }

    @TargetApi(8)
    @Override
    public final int bulkInsert(Uri to, ContentValues[] values) {
        if (isWriteBlocked()) {
            throw new UnsupportedOperationException();
        }

        return 0;
    }

    @Override
    public final int delete(Uri to, String selection, String[] selectionArgs) {
        if (isWriteBlocked()) {
            throw new UnsupportedOperationException();
        }

        return 0;
    }

    @TargetApi(8)
    @Override
    public final Uri insert(Uri to, ContentValues values) {
        if (isWriteBlocked()) {
            throw new UnsupportedOperationException();
        }

        return null;
    }

    @TargetApi(8)
    @Override
    public final int update(Uri to, ContentValues values,
                            String selection, String[] selectionArgs) {
        if (isWriteBlocked()) {
            throw new UnsupportedOperationException();
        }

        return 0;
    }

    /**
     * This is the only hook subclasses have over writes, because the write methods themselves are
     * final.
     */
    protected boolean isWriteBlocked() {
        return false;
    }
}
