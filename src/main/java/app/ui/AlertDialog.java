/*
 * Adds nothing to DialogBuilder. MainFragment uses it as its base.
 */
package app.ui;

import app.fragments.DialogBuilder;

public class AlertDialog extends DialogBuilder {
}
