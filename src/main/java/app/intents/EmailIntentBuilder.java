/*
 * Builds an ACTION_SEND intent typed message/rfc822 and keeps its recipients in the EXTRA_EMAIL
 * string-array extra. addRecipients appends to that extra, setRecipients replaces it, and start
 * launches the send but logs the error instead of throwing when no activity can handle it.
 */
package app.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EmailIntentBuilder extends ActivityIntentBuilder {

    public EmailIntentBuilder(final Context context) {
        super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    }

    public <T extends EmailIntentBuilder> T addRecipients(final String... recipients) {
        // A null or empty argument leaves the current recipients as they are.
        if (recipients == null || recipients.length == 0) {
            return (T) this;
        }
        final Intent intent = getIntent();
        final String[] currentRecipients = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        final String[] allRecipients;
        if (currentRecipients == null) {
            allRecipients = recipients;
        } else {
            // The order is kept and duplicates are not removed. For example, current {a} plus {b,
            // c} gives {a, b, c}.
            allRecipients = new String[currentRecipients.length + recipients.length];
            System.arraycopy(currentRecipients, 0, allRecipients, 0, currentRecipients.length);
            System.arraycopy(recipients, 0, allRecipients, currentRecipients.length, recipients.length);
        }
        return setRecipients(allRecipients);
    }

    public <T extends EmailIntentBuilder> T setRecipients(final String... recipients) {
        final Intent intent = getIntent();
        // This overwrites any earlier recipient list.
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        return (T) this;
    }

    @Override
    public void start() {
        try {
            super.start();
        } catch (final ActivityNotFoundException e) {
            // Only the missing-handler case is caught, and the method then returns normally, so
            // the caller gets no sign that nothing opened.
            Log.e("res::0.1.24", e.getMessage(), e);
        }
    }

}
