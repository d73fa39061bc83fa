/*
 * Checks that turning on logging in EmailIntentBuilder still leaves an implicit send intent. The
 * saved intent of its PendingIntent keeps the message/rfc822 type, has no data URI, and carries
 * the recipient in EXTRA_EMAIL.
 */
package app.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailIntentBuilderTest {

    @Test
    public void loggingLeavesAnImplicitIntentAsEmailAppsMatchIt() {
        final Application app = RuntimeEnvironment.getApplication();
        final EmailIntentBuilder builder = new EmailIntentBuilder(app).setRecipients("dev@example.com");
        builder.setLogging(true);
        // The intent that would be sent is read back from the shadow of the created PendingIntent.
        final Intent sent = shadowOf(builder.createPendingIntent(0, PendingIntent.FLAG_IMMUTABLE)).getSavedIntent();
        assertEquals("message/rfc822", sent.getType());
        assertNull(sent.getData());
        assertEquals("dev@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
