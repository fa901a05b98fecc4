/*
 * Shows a confirmation dialog after a user gives a rating, then sends them to the app's Play Store
 * listing. Callers go through Companion.show, which checks its inputs and packs the tag, message
 * and rating into the Intent extras. onCreate reads the message from those extras. The okay
 * handler and the back handler each read the tag back to report the outcome. openPlayStore tries
 * the Play Store app first and falls back to the web listing.
 */
package im.twogo.godroid.ui.rating;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import im.twogo.godroid.R;
import im.twogo.godroid.activities.GoDialogActivity;

import java.util.List;

import k8.RatingAnalytics;

import app.contacts.EmoticonModel;

import views.EmoticonUpdatingTextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PlayStoreConfirmationDialog extends GoDialogActivity {
	public static final Companion companion = new Companion(null);

	public EmoticonUpdatingTextView messageView;

	public Button okayButton;

	public static final class Companion {
		public Companion(){

		}

		/**
		 * Throws IllegalStateException before any Intent is built if the rating is outside 1 to 5
		 * or if the title or message is empty. For example, a rating of 0 or 6 fails the first
		 * check.
		 */
		public final void show(Activity activity, String tag, String titleText, String messageText, int rating){
			Intrinsics.checkNotNullParameter(activity, "activity");
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(titleText, "titleText");
			Intrinsics.checkNotNullParameter(messageText, "messageText");
			if (!(1 <= rating && rating <= 5)) {
				throw new IllegalStateException("Check failed.");
			}
			if (!(!TextUtils.isEmpty(titleText))) {
				throw new IllegalStateException("Check failed.");
			}
			if (!(!TextUtils.isEmpty(messageText))) {
				throw new IllegalStateException("Check failed.");
			}
			Intent intent = new Intent(activity, (Class<?>) PlayStoreConfirmationDialog.class);
			// The extra keys written here must match the keys read later in onCreate,
			// onOkayClicked and onBackPressed.
			intent.putExtra("intent_extra_tag", tag);
			intent.putExtra("intent_extra_message_text", messageText);
			intent.putExtra("intent_extra_rating", rating);
			// The title is not stored under a local key; it goes through the base class helper,
			// which presumably handles it for the base class.
			GoDialogActivity.setGoDialogIntentExtras(intent, titleText);
			activity.startActivity(intent);
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		View view = setScreenContent(R.layout.rate_play_store_confirmation_dialog_view);
		this.messageView = view.findViewById(R.id.rateUs_confirmation_messageView);
		this.okayButton = view.findViewById(R.id.rateUs_confirmation_okay);
		// findViewById can return null if the layout lacks the id, so each view is used only when
		// it was found.
		if (messageView != null){
			messageView.setTextAndFormat(getIntent().getStringExtra("intent_extra_message_text"),
					true,
					false,
					false,
					false,
					EmoticonModel.getInstance());
		}
		if (okayButton != null){
			okayButton.setOnClickListener(this::onOkayClicked);
		}
	}

	private final void onOkayClicked(View view){
		String tag = getIntent().getStringExtra("intent_extra_tag");
		// Throws if the activity was started without the tag extra, as happens when it is launched
		// other than through show.
		Intrinsics.checkNotNull(tag);
		// A missing rating extra falls back to 1. When the activity comes from show, the rating is
		// always present and within 1 to 5.
		RatingAnalytics.trackRatingConfirmed(tag, getIntent().getIntExtra("intent_extra_rating", 1), null, null, null);
		openPlayStore(this);
		finish();
	}

	@Override
	public void onBackPressed(){
		// Only the back button reports a dismissal; tapping okay reports a confirmation and
		// finishes instead.
		super.onBackPressed();
		String tag = getIntent().getStringExtra("intent_extra_tag");
		Intrinsics.checkNotNull(tag);
		RatingAnalytics.trackRatingDismissed(tag, null, null);
	}

	public final void openPlayStore(Context context){
		Intent rateIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + "im.twogo.godroid"));

		boolean marketFound = false;
		// Lists every activity that can open the market URI. The loop takes the first one owned by
		// the Play Store package and skips any other store.
		final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
		for (ResolveInfo otherApp: otherApps) {
			if (!otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				continue;
			}
			ActivityInfo otherAppActivity = otherApp.activityInfo;
			ComponentName componentName = new ComponentName(
					otherAppActivity.applicationInfo.packageName,
					otherAppActivity.name
			);
			// make sure it does NOT open in the stack of your activity
			rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// task reparenting if needed
			rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// if the Google Play was already open in a search result
			//  this make sure it still go to the app page you requested
			rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// this make sure only the Google Play app is allowed to
			// intercept the intent
			rateIntent.setComponent(componentName);
			context.startActivity(rateIntent);
			// Setting this flag suppresses the web fallback, and the break keeps the intent from
			// being launched more than once.
			marketFound = true;
			break;
		}

		// no Play Store app installed: fall back to the web page
		if (!marketFound) {
			// Used when no Play Store activity resolved. The browser link points at the same
			// package id.
			Intent webIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + "im.twogo.godroid"));

			context.startActivity(webIntent);
		}
	}
}
