/*
 * Serializes writes on top of the table provider. Insert, update and delete first take a spin lock
 * held by this provider instance, then call an overridable hook, and release the lock in a finally
 * block, so the lock is freed even when the hook throws. Each hook (insertUri, updateUri,
 * deleteUri, queryUri) calls the base provider's version by default, so subclasses change
 * behaviour through the hooks while the public entry points stay final. Queries call queryUri
 * directly and never take the lock.
 */
package app.provider;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class SerializedProvider extends TableProvider {

    /**
     * True while one write holds the lock. It is flipped with compareAndSet, so only one thread at
     * a time can move it from false to true.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected Uri insertUri(final Uri uri, final ContentValues values){
        return super.insert(uri, values);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        if(!acquireLock()) return 0;
        try
        {
            return deleteUri(uri, selection, selectionArgs);
        }finally{
            releaseLock();
        }
    }

    /**
     * Retries compareAndSet, sleeping 1 ms between tries, until this thread is the one that flips
     * busy to true. It returns false only when interrupted while sleeping; the callers then skip
     * the write and return 0 or null.
     */
    protected final boolean acquireLock(){
        while(!busy.compareAndSet(false, true)){
            try
            {
                Thread.sleep(1);
            }catch(final InterruptedException e){
                Log.e(_PROVIDER_LOG, e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when the lock was not held, and leaves the flag as it was.
     */
    protected final boolean releaseLock(){
        return busy.compareAndSet(true, false);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        if(!acquireLock()) return null;
        try
        {
            return insertUri(uri, values);
        }finally{
            releaseLock();
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryUri(uri, projection, selection, selectionArgs, sortOrder);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if(!acquireLock()) return 0;
        try
        {
            return updateUri(uri, values, selection, selectionArgs);
        }finally{
            releaseLock();
        }
    }

    protected Cursor queryUri(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected int updateUri(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    protected int deleteUri(final Uri uri, final String selection, final String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }
}
