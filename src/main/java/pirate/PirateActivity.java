/*
 * Screen that inflates its layout, finds the info text view and fills it with HTML text loaded
 * through ResourceUtils from a string resource. Its nested ActivityIntentBuilder starts from an
 * explicit intent for this activity, and its protected constructor lets subclasses supply a
 * different launch intent.
 */
package pirate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.provider.codes.ResourceUtils;

public class PirateActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutResources.uk_633e9b67__activity__pirate);
		TextView textInfo = (TextView) this.findViewById(IdResources.uk_633e9b67__text__info);
		textInfo.setText(ResourceUtils.getHtmlString(PirateActivity.this, StringResources.uk_633e9b67__html__msg_pirate_info));
	}


	public static class ActivityIntentBuilder extends app.intents.ActivityIntentBuilder {

		protected ActivityIntentBuilder(Context context, Intent launchIntent) {
			super(context, launchIntent);
		}

		public ActivityIntentBuilder(Context context) {
			this(context, new Intent(context, PirateActivity.class));
		}

	}

}
