/*
 * Shows a five-star rating prompt whose message and rating threshold come from the launching
 * intent, with two tappable text links for "remind me later" and "never ask again". Tapping a star
 * locks every control, highlights the stars up to the pick, and hands off to either the
 * extra-feedback dialog or the store-confirmation dialog, then closes itself. The
 * "intent_extra_tag" extra is passed along to the next dialog and included in each server request,
 * and each shown exit path logs through RatingLogger. The nested Launcher checks the arguments and
 * builds the intent, so the dialog should be started through it.
 */
package im.twogo.godroid.ui.rating;

import app.contacts.EmoticonModel;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.RatingLogger;

import app.command.ServerRequests;

import im.twogo.godroid.activities.GoDialogActivity;

import java.util.Objects;

import views.EmoticonUpdatingTextView;

public final class RateUsDialogActivity extends GoDialogActivity {
   /**
    * Shared launcher; starting through it ensures the tag, message and threshold extras read in
    * onCreate are present and checked.
    */
   public static final RateUsDialogActivity.Launcher launcher = new RateUsDialogActivity.Launcher();
   public EmoticonUpdatingTextView messageView;
   public TextView remindMeLaterButton;
   public TextView dontAskAgainButton;
   public ImageView starOne;
   public ImageView starTwo;
   public ImageView starThree;
   public ImageView starFour;
   public ImageView starFive;
   /**
    * Set to true on every exit path (back, both links, onStop, onDestroy), always together with
    * clearing the handler.
    */
   public volatile boolean dismissed;
   /**
    * Bound to the main looper; each exit path removes all of its callbacks and messages by passing
    * a null token.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());

   /**
    * Stops clicks and touch focus on a star so a second tap cannot start another hand-off; a null
    * view, as findViewById may return, is skipped.
    */
   public final void disableView(View view) {
      if (view != null) {
         view.setClickable(false);
         view.setFocusableInTouchMode(false);
      }
   }

   /**
    * Null-tolerant like disableView; selection is never cleared here, which is consistent because
    * all stars are disabled before any are selected.
    */
   public final void selectView(View view) {
      if (view != null) {
         view.setSelected(true);
      }
   }

   /**
    * Called by the star listeners with a fixed rating from 1 to 5 and the threshold read in
    * onCreate; the two links are disabled with setEnabled, while stars use disableView.
    */
   public final void onRatingSelected(Activity activity, int rating, int ratingThreshold) {
      TextView remindMeLaterButton = this.remindMeLaterButton;
      if (remindMeLaterButton != null) {
         remindMeLaterButton.setEnabled(false);
      }
      TextView dontAskAgainButton = this.dontAskAgainButton;
      if (dontAskAgainButton != null) {
         dontAskAgainButton.setEnabled(false);
      }
      disableView(starOne);
      disableView(starTwo);
      disableView(starThree);
      disableView(starFour);
      disableView(starFive);
      // Stars fill cumulatively: a rating of 3 passes the first three checks and selects stars one
      // to three, leaving four and five unselected.
      if (rating >= 1) {
         selectView(starOne);
      }
      if (rating >= 2) {
         selectView(starTwo);
      }
      if (rating >= 3) {
         selectView(starThree);
      }
      if (rating >= 4) {
         selectView(starFour);
      }
      if (rating >= 5) {
         selectView(starFive);
      }
      // Ratings below the threshold ask for written feedback, the others lead on to the store review.
      if (rating < ratingThreshold) {
         // With threshold 4, ratings 1 to 3 go here and 4 or 5 go to the store confirmation; a
         // threshold of 1, or 0 when the extra is missing, sends every rating to the store.
         openExtraFeedback(activity, rating);
         return;
      }
      openStoreRatingConfirmation(activity, rating);
   }

   /**
    * Reads the tag from this activity's intent; requireNonNull throws if the extra is missing. The
    * title and message come from string resources, which the target Launcher rejects if empty, and
    * finish leaves only the next dialog on screen.
    */
   public final void openStoreRatingConfirmation(Activity activity, int rating) {
      RatingLogger.logHighRatingSelected();
      String tag = getIntent().getStringExtra("intent_extra_tag");
      Objects.requireNonNull(tag);
      String titleText = getString(StringResources.rateUs_confirmation_title);
      String messageText = getString(StringResources.rateUs_confirmation_message);
      StoreRatingConfirmationDialog.launcher.start(activity, tag, titleText, messageText, rating);
      finish();
   }

   public final void openExtraFeedback(Activity activity, int rating) {
      RatingLogger.logLowRatingSelected();
      // Reads the tag from the passed activity's intent; the star listeners pass this activity, so
      // it is the same extra as elsewhere.
      String tag = activity.getIntent().getStringExtra("intent_extra_tag");
      Objects.requireNonNull(tag);
      RateUsExtraFeedbackDialogActivity.launcher.start(activity, tag, rating);
      finish();
   }

   @Override
   public void onBackPressed() {
      // Calls super first, then does the same bookkeeping as the remind-me-later link:
      // sendUserLoad with the tag and a dismissal log.
      super.onBackPressed();
      dismissed = true;
      handler.removeCallbacksAndMessages(null);
      String tag = getIntent().getStringExtra("intent_extra_tag");
      Objects.requireNonNull(tag);
      ServerRequests.sendUserLoad(tag, null, null);
      RatingLogger.logDismissed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The returned root view is the one searched for every child view below.
      View screenContent = setScreenContent(LayoutIds.rate_us_dialog_view);
      this.messageView = (EmoticonUpdatingTextView) screenContent.findViewById(ViewIds.rateUs_messageView);
      this.remindMeLaterButton = (TextView) screenContent.findViewById(ViewIds.rateUs_link_remindMeLaterButton);
      this.dontAskAgainButton = (TextView) screenContent.findViewById(ViewIds.rateUs_link_dontAskAgainButton);
      String remindMeLaterText = getString(StringResources.rateUs_remindMeLater);
      SpannableStringBuilder remindMeLaterBuilder = new SpannableStringBuilder(remindMeLaterText);
      // The span covers the whole text so any tap on the link triggers it; it only receives taps
      // once the LinkMovementMethod below is set.
      remindMeLaterBuilder.setSpan(new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            RateUsDialogActivity.this.dismissed = true;
            RateUsDialogActivity.this.handler.removeCallbacksAndMessages(null);
            String tag = RateUsDialogActivity.this.getIntent().getStringExtra("intent_extra_tag");
            Objects.requireNonNull(tag);
            // "Remind me later" sends sendUserLoad, the same request as the back button.
            ServerRequests.sendUserLoad(tag, null, null);
            RatingLogger.logDismissed();
            RateUsDialogActivity.this.finish();
         }
      }, 0, remindMeLaterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView remindMeLaterButton = this.remindMeLaterButton;
      if (remindMeLaterButton != null) {
         remindMeLaterButton.setText(remindMeLaterBuilder);
      }
      String neverAskAgainText = getString(StringResources.rateUs_neverAskAgain);
      SpannableStringBuilder neverAskAgainBuilder = new SpannableStringBuilder(neverAskAgainText);
      neverAskAgainBuilder.setSpan(new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            RateUsDialogActivity.this.dismissed = true;
            RateUsDialogActivity.this.handler.removeCallbacksAndMessages(null);
            String tag = RateUsDialogActivity.this.getIntent().getStringExtra("intent_extra_tag");
            Objects.requireNonNull(tag);
            // "Never ask again" sends sendUserRemoveDetails instead and logs a different event.
            ServerRequests.sendUserRemoveDetails(tag, null, null);
            RatingLogger.logNeverAskAgain();
            RateUsDialogActivity.this.finish();
         }
      }, 0, neverAskAgainText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView dontAskAgainButton = this.dontAskAgainButton;
      if (dontAskAgainButton != null) {
         dontAskAgainButton.setText(neverAskAgainBuilder);
      }
      // ClickableSpan clicks are dispatched only when the TextView has a LinkMovementMethod, so
      // both links need one.
      remindMeLaterButton = this.remindMeLaterButton;
      if (remindMeLaterButton != null) {
         remindMeLaterButton.setMovementMethod(new LinkMovementMethod());
      }
      dontAskAgainButton = this.dontAskAgainButton;
      if (dontAskAgainButton != null) {
         dontAskAgainButton.setMovementMethod(new LinkMovementMethod());
      }
      EmoticonUpdatingTextView messageView = this.messageView;
      if (messageView != null) {
         messageView.setTextAndFormat(getIntent().getStringExtra("intent_extra_message_text"), true, false, false, false, EmoticonModel.getInstance());
      }
      // Defaults to 0 when the extra is absent, which makes every star count as at or above the
      // threshold.
      int ratingThreshold = getIntent().getIntExtra("intent_extra_rating_threshold", 0);
      this.starOne = (ImageView) screenContent.findViewById(ViewIds.rateUs_starOne);
      this.starTwo = (ImageView) screenContent.findViewById(ViewIds.rateUs_starTwo);
      this.starThree = (ImageView) screenContent.findViewById(ViewIds.rateUs_starThree);
      this.starFour = (ImageView) screenContent.findViewById(ViewIds.rateUs_starFour);
      this.starFive = (ImageView) screenContent.findViewById(ViewIds.rateUs_starFive);
      View starOne = this.starOne;
      if (starOne != null) {
         // Each lambda passes its own fixed rating and captures the same threshold value read
         // above.
         starOne.setOnClickListener(view -> onRatingSelected(this, 1, ratingThreshold));
      }
      View starTwo = this.starTwo;
      if (starTwo != null) {
         starTwo.setOnClickListener(view -> onRatingSelected(this, 2, ratingThreshold));
      }
      View starThree = this.starThree;
      if (starThree != null) {
         starThree.setOnClickListener(view -> onRatingSelected(this, 3, ratingThreshold));
      }
      View starFour = this.starFour;
      if (starFour != null) {
         starFour.setOnClickListener(view -> onRatingSelected(this, 4, ratingThreshold));
      }
      View starFive = this.starFive;
      if (starFive != null) {
         starFive.setOnClickListener(view -> onRatingSelected(this, 5, ratingThreshold));
      }
      RatingLogger.logRateUsShown();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // onStop and onDestroy repeat the exit bookkeeping without any server request, so leaving
      // the screen in any way marks it dismissed and drops pending handler work.
      dismissed = true;
      handler.removeCallbacksAndMessages(null);
   }

   @Override
   public void onStop() {
      super.onStop();
      dismissed = true;
      handler.removeCallbacksAndMessages(null);
   }

   public static final class Launcher {
      public Launcher() {
      }

      /**
       * ratingThreshold must be 1 to 5: the check rejects 0 and 6. Title and message must be
       * non-empty (TextUtils.isEmpty is true for null and ""). The tag is not checked here, but
       * the dialog's requireNonNull calls fail later if it is null.
       */
      public final void start(Activity activity, String tag, String titleText, String messageText, int ratingThreshold) {
         if (1 > ratingThreshold || ratingThreshold >= 6) {
            throw new IllegalStateException("Check failed.");
         }
         if (TextUtils.isEmpty(titleText)) {
            throw new IllegalStateException("Check failed.");
         }
         if (TextUtils.isEmpty(messageText)) {
            throw new IllegalStateException("Check failed.");
         }
         Intent intent = new Intent(activity, RateUsDialogActivity.class);
         intent.putExtra("intent_extra_tag", tag);
         intent.putExtra("intent_extra_message_text", messageText);
         intent.putExtra("intent_extra_rating_threshold", ratingThreshold);
         // The title goes through the GoDialogActivity helper rather than an extra of this class.
         GoDialogActivity.Companion.setGoDialogIntentExtras(intent, titleText);
         activity.startActivity(intent);
      }
   }
}
