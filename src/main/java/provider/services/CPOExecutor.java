/*
 * Background service that runs content-provider work described by intents: a batch of
 * ContentProviderOperations against an authority, or a bulkInsert of ContentValues into a URI.
 * onHandleIntent dispatches on the action; each handler does the work, notifies the intent's
 * listed URIs on success, reports the task id, results or count and any Throwable to an optional
 * ResultReceiver and an optional PendingIntent, then fires follow-up intents through IntentBuilder
 * only on success. Result code 0 means nothing was thrown, 1 means something was.
 */
package provider.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import app.provider.DebugFlags;
import app.provider.ProviderUtils;

import app.intents.IntentBuilder;

import java.util.ArrayList;

public class CPOExecutor extends WakefulIntentService {
    private final static String CLASS_NAME = CPOExecutor.class.getName();

    /**
     * onHandleIntent acts on these two actions and ignores any other.
     */
    public final static String ACTION_EXECUTE_OPERATIONS =
            CLASS_NAME + ".EXECUTE_OPERATIONS";
    public final static String ACTION_BULK_INSERT =
            CLASS_NAME + ".BULK_INSERT";

    public final static String EXTRA_TASK_ID =
            CLASS_NAME + ".TASK_ID";
    public final static String EXTRA_AUTHORITY =
            CLASS_NAME + ".AUTHORITY";
    public final static String EXTRA_OPERATIONS =
            CLASS_NAME + ".OPERATIONS";
    public final static String EXTRA_URI =
            CLASS_NAME + ".URI";
    public final static String EXTRA_CONTENT_VALUES =
            CLASS_NAME + ".CONTENT_VALUES";
    public final static String EXTRA_RESULT_RECEIVER =
            CLASS_NAME + ".RESULT_RECEIVER";
    public final static String EXTRA_PENDING_INTENT_RESULT =
            CLASS_NAME + ".PENDING_INTENT_RESULT";

    /**
     * NOTIFICATION_URIS is read as input; the three keys after it label values in the result
     * Bundle or Intent.
     */
    public final static String EXTRA_NOTIFICATION_URIS =
            CLASS_NAME + ".NOTIFICATION_URIS";
    public final static String EXTRA_CONTENT_PROVIDER_RESULTS =
            CLASS_NAME + ".CONTENT_PROVIDER_RESULTS";
    public final static String EXTRA_BULK_INSERT_COUNT =
            CLASS_NAME + ".BULK_INSERT_COUNT";
    public final static String EXTRA_THROWABLE =
            CLASS_NAME + ".THROWABLE";

    /**
     * The no-argument constructor lets the platform create the service and names the worker thread
     * after the class.
     */
    public CPOExecutor() {
        this(CLASS_NAME);
    }

    public CPOExecutor(final String name) {
        super(name);
    }

    /**
     * Success needs more than no exception: each result must have a non-zero count or a URI.
     * Example: an update matching 0 rows with no URI still sends code 0, but skips notifications
     * and follow-up intents.
     */
    protected void handleApplyBatch(final Intent intent) {
        final String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        final String authority = intent.getStringExtra(EXTRA_AUTHORITY);
        final ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
        ContentProviderResult[] results = null;

        Throwable throwable = null;
        boolean isSuccessful = false; // : every result affected some rows or returned a URI
        try {
            // A Throwable from notifyChangedUris is caught too; isSuccessful then stays true, so
            // follow-up intents still fire while receivers get code 1.
            results = getContentResolver().applyBatch(authority, operations);

            isSuccessful = true;
            for (final ContentProviderResult result : results) {
                if ((result.count == null || result.count == 0) && result.uri == null) {
                    isSuccessful = false;
                    break;
                }
            }

            if (isSuccessful) notifyChangedUris(intent);
        } catch (final Throwable t) {
            throwable = t;
            Log.e("D::SP::0.1.6", t.getMessage(), t);
        }

        // If applyBatch threw, results is still null and the Bundle carries null under the results
        // key.
        final ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

        if (resultReceiver != null) {
            final Bundle resultData = new Bundle();
            resultData.putString(EXTRA_TASK_ID, taskId);
            resultData.putParcelableArray(EXTRA_CONTENT_PROVIDER_RESULTS, results);
            resultData.putSerializable(EXTRA_THROWABLE, throwable);

            resultReceiver.send(throwable == null ? 0 : 1, resultData);
        }

        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);

        if (pendingIntent != null) {
            final Intent resultIntent = new Intent()
                    .putExtra(EXTRA_TASK_ID, taskId)
                    .putExtra(EXTRA_CONTENT_PROVIDER_RESULTS, results)
                    .putExtra(EXTRA_THROWABLE, throwable);

            final int resultCode = (throwable == null ? 0 : 1);

            try {
                // A failing send, such as a cancelled PendingIntent, is only logged, so the
                // follow-up step still runs.
                pendingIntent.send(this, resultCode, resultIntent);
            } catch (final Throwable t) {
                Log.e("D::SP::0.1.6", t.getMessage(), t);
            }
        }

        // Runs last and only on success, after both result channels have been told.
        if (isSuccessful) IntentBuilder.sendPendingIntentsQuietly(intent);
    }

    /**
     * Success means exactly one inserted row per ContentValues. Example: 10 values and a count of
     * 8 report code 0 and count 8, but skip notifications and follow-up intents.
     */
    protected void handleBulkInsert(final Intent intent) {
        final String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        final Uri uri = intent.getParcelableExtra(EXTRA_URI);
        final ArrayList<ContentValues> contentValues = intent.getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);
        int count = 0;

        Throwable throwable = null;
        boolean isSuccessful = false;

        try {
            // A missing EXTRA_CONTENT_VALUES leaves contentValues null; the resulting
            // NullPointerException is caught and reported as the throwable.
            count = getContentResolver().bulkInsert(uri, contentValues.toArray(new ContentValues[contentValues.size()]));

            // TODO We cannot rollback here...
            isSuccessful = (count == contentValues.size());
            if (isSuccessful) {
                notifyChangedUris(intent);
            }
        } catch (final Throwable t) {
            throwable = t;
            Log.e("D::SP::0.1.6", t.getMessage(), t);
        }

        final ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

        if (resultReceiver != null) {
            final Bundle resultData = new Bundle();
            resultData.putString(EXTRA_TASK_ID, taskId);
            // count stays 0 when bulkInsert threw.
            resultData.putInt(EXTRA_BULK_INSERT_COUNT, count);
            resultData.putSerializable(EXTRA_THROWABLE, throwable);

            resultReceiver.send(throwable == null ? 0 : 1, resultData);
        }

        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);

        if (pendingIntent != null) {
            final Intent resultIntent = new Intent()
                    .putExtra(EXTRA_TASK_ID, taskId)
                    .putExtra(EXTRA_BULK_INSERT_COUNT, count)
                    .putExtra(EXTRA_THROWABLE, throwable);

            final int resultCode = (throwable == null ? 0 : 1);

            try {
                pendingIntent.send(this, resultCode, resultIntent);
            } catch (final Throwable t) {
                Log.e("D::SP::0.1.6", t.getMessage(), t);
            }
        }

        if (isSuccessful) IntentBuilder.sendPendingIntentsQuietly(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (DebugFlags.debug) Log.d("D::SP::0.1.6", CLASS_NAME + "#onHandleIntent() >> " + intent);

        // IntentService can pass a null intent when the service restarts after its process went
        // away.
        if (intent == null) return;

        if (ACTION_EXECUTE_OPERATIONS.equals(intent.getAction())) {
            handleApplyBatch(intent);
        } else if (ACTION_BULK_INSERT.equals(intent.getAction())) {
            handleBulkInsert(intent);
        }
    }

    /**
     * notifyChange runs once for each listed URI; the sync-to-network flag comes from a boolean
     * query parameter on that URI, false by default, and a missing list means nothing is notified.
     */
    protected void notifyChangedUris(final Intent intent) {
        final ArrayList<Uri> notificationUris = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);

        if (notificationUris == null) return;

        for (final Uri notificationUri : notificationUris) {
            getContentResolver().notifyChange(
                    notificationUri,
                    null,
                    ProviderUtils.getBooleanQueryParameter(notificationUri,
                            "4210a3a5-141f0147-11609534-6f7cc523.SYNC_TO_NETWORK", false));
        }
    }
}
