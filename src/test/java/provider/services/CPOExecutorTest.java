/*
 * Runs the CPOExecutor service under Robolectric and checks how it reports each kind of job. A
 * bulk insert of ContentValues reports through a ResultReceiver. A batch of
 * ContentProviderOperations reports through a PendingIntent broadcast. Both are aimed at the
 * Settings table of SimpleSettingsProvider, whose authority and table uri setUp resolves before
 * each test. Every test hands its intent to run, so the service's work finishes before the
 * assertions read what the receiver or the broadcast recorded.
 */
package provider.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.provider.ProviderUtils;
import app.provider.TableProvider;
import d.sp.simplesettings.SimpleSettingsProvider;
import d.sp.simplesettings.SimpleSettingsProvider.Settings;

@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    private Context context;
    private String authority;
    private Uri uri;
    private final List<Object[]> received = new ArrayList<>();
    /**
     * With a null handler, ResultReceiver.send calls onReceiveResult at once on the sending
     * thread. Each report therefore lands in received before run returns, as a pair of result code
     * and bundle.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            received.add(new Object[]{resultCode, resultData});
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        authority = TableProvider.getAuthority(context, SimpleSettingsProvider.class);
        uri = ProviderUtils.buildTableUri(authority, Settings.class);
    }

    private void run(Intent intent) {
        // create() runs the service's onCreate first. onHandleIntent is then called directly on
        // the test thread, so the work is done synchronously rather than queued.
        Robolectric.buildService(CPOExecutor.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Every row carries the fixed value "v", which bulkInsertReportsToTheReceiver later reads back
     * by key.
     */
    private static ContentValues row(String key) {
        ContentValues values = new ContentValues();
        values.put(Settings.COLUMN_KEY, key);
        values.put(Settings.COLUMN_VALUE, "v");
        return values;
    }

    @Test
    public void bulkInsertReportsToTheReceiver() {
        ArrayList<ContentValues> rows = new ArrayList<>();
        rows.add(row("x"));
        rows.add(row("y"));
        run(new Intent(CPOExecutor.ACTION_BULK_INSERT, null, context, CPOExecutor.class)
                .putExtra(CPOExecutor.EXTRA_TASK_ID, "task")
                .putExtra(CPOExecutor.EXTRA_URI, uri)
                .putExtra(CPOExecutor.EXTRA_CONTENT_VALUES, rows)
                .putExtra(CPOExecutor.EXTRA_RESULT_RECEIVER, receiver));

        // Result code 0 marks success here; missingValuesReportTheError expects 1 for a failure.
        assertEquals(0, received.get(0)[0]);
        Bundle data = (Bundle) received.get(0)[1];
        assertEquals("task", data.getString(CPOExecutor.EXTRA_TASK_ID));
        // Two rows were sent, so the bundle must report a count of 2.
        assertEquals(2, data.getInt(CPOExecutor.EXTRA_BULK_INSERT_COUNT));
        // Reading "y" back through Settings proves the rows reached the provider and were not
        // merely counted.
        assertEquals("v", Settings.getString(context, "y", null));
    }

    @Test
    public void operationsReportToThePendingIntent() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(uri).withValues(row("z")).build());
        // The PendingIntent must be mutable, because an immutable one ignores the extras that the
        // sender fills in. The task id and results asserted below would then be missing from the
        // broadcast.
        PendingIntent result = PendingIntent.getBroadcast(context, 0, new Intent("cpo.done"), PendingIntent.FLAG_MUTABLE);
        run(new Intent(CPOExecutor.ACTION_EXECUTE_OPERATIONS, null, context, CPOExecutor.class)
                .putExtra(CPOExecutor.EXTRA_TASK_ID, "batch")
                .putExtra(CPOExecutor.EXTRA_AUTHORITY, authority)
                .putExtra(CPOExecutor.EXTRA_OPERATIONS, operations)
                .putExtra(CPOExecutor.EXTRA_PENDING_INTENT_RESULT, result));

        // Robolectric's application shadow records every broadcast sent, so get(0) is the one
        // fired by the PendingIntent.
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("cpo.done", sent.getAction());
        assertEquals("batch", sent.getStringExtra(CPOExecutor.EXTRA_TASK_ID));
        ContentProviderResult[] results = (ContentProviderResult[]) sent.getParcelableArrayExtra(
                CPOExecutor.EXTRA_CONTENT_PROVIDER_RESULTS);
        // An insert's result uri is the table uri extended by one more path segment, hence the
        // check on the prefix with a slash.
        assertTrue(results[0].uri.toString().startsWith(uri.toString() + "/"));
        // A successful batch carries no throwable extra.
        assertNull(sent.getSerializableExtra(CPOExecutor.EXTRA_THROWABLE));
    }

    @Test
    public void missingValuesReportTheError() {
        // No content values and no task id are given. The service must catch the resulting
        // NullPointerException and report it with code 1 and a count of 0, rather than letting it
        // escape.
        run(new Intent(CPOExecutor.ACTION_BULK_INSERT, null, context, CPOExecutor.class)
                .putExtra(CPOExecutor.EXTRA_URI, uri)
                .putExtra(CPOExecutor.EXTRA_RESULT_RECEIVER, receiver));

        assertEquals(1, received.get(0)[0]);
        Bundle data = (Bundle) received.get(0)[1];
        assertEquals(0, data.getInt(CPOExecutor.EXTRA_BULK_INSERT_COUNT));
        assertTrue(data.getSerializable(CPOExecutor.EXTRA_THROWABLE) instanceof NullPointerException);
    }
}
