/*
 * Collects an optional written comment after a star rating, using the rating passed in the intent.
 * Submit sends the rating and typed text with the tag through sendUserProfileRequest; Cancel and
 * back instead send sendUserLoad and log a dismissal. The typed text is written to the instance
 * state and restored in onCreate, so it survives activity recreation. The Launcher checks the
 * rating is 1 to 5 and supplies the hint and title from string resources.
 */
package im.twogo.godroid.ui.rating;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.analytics.RatingLogger;

import app.command.ServerRequests;

import im.twogo.godroid.activities.GoDialogActivity;

import java.util.Objects;

public final class RateUsExtraFeedbackDialogActivity extends GoDialogActivity {
   public static final RateUsExtraFeedbackDialogActivity.Launcher launcher = new RateUsExtraFeedbackDialogActivity.Launcher();
   public EditText feedbackEditText;
   public Button cancelButton;
   public Button submitButton;
   /**
    * Overwritten in onCreate from the intent, where a missing extra gives 1.
    */
   public Integer chosenRating = 0;

   /**
    * Same request and log as the back button, plus an explicit finish.
    */
   private void onCancelClicked(View view) {
      String tag = getIntent().getStringExtra("intent_extra_tag");
      Objects.requireNonNull(tag);
      ServerRequests.sendUserLoad(tag, null, null);
      RatingLogger.logDismissed();
      finish();
   }

   /**
    * Sends only when the rating is 1 to 5: for example 3 is sent, while 0 or 6 skip the request
    * but still close the dialog. An empty field gives an empty string, not null; null results only
    * when the view or its text is missing.
    */
   private void onSubmitClicked(View view) {
      Integer chosenRating = this.chosenRating;
      if (chosenRating != null) {
         int rating = chosenRating.intValue();
         if (1 <= rating && rating < 6) {
            EditText feedbackEditText = this.feedbackEditText;
            Editable text;
            String message;
            if (feedbackEditText != null && (text = feedbackEditText.getText()) != null) {
               message = text.toString();
            } else {
               message = null;
            }
            submitFeedback(rating, message);
         }
      }
      finish();
   }

   /**
    * Sends the rating and the possibly null message along with the tag, then closes the dialog;
    * requireNonNull throws if the tag extra is missing.
    */
   public final void submitFeedback(int rating, String message) {
      String tag = getIntent().getStringExtra("intent_extra_tag");
      Objects.requireNonNull(tag);
      ServerRequests.sendUserProfileRequest(tag, rating, message, null, null);
      finish();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      String tag = getIntent().getStringExtra("intent_extra_tag");
      Objects.requireNonNull(tag);
      ServerRequests.sendUserLoad(tag, null, null);
      RatingLogger.logDismissed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      View screenContent = setScreenContent(LayoutIds.rate_us_extra_feedback_dialog_view);
      chosenRating = getIntent().getIntExtra("intent_extra_chosen_rating", 1);
      this.feedbackEditText = (EditText) screenContent.findViewById(ViewIds.rateUsExtraFeedback_editTextView);
      this.cancelButton = (Button) screenContent.findViewById(ViewIds.rateUsExtraFeedback_cancel);
      this.submitButton = (Button) screenContent.findViewById(ViewIds.rateUsExtraFeedback_submit);
      // On a fresh launch savedInstanceState is null, so setText(null) below leaves the field
      // empty; after recreation it restores what onSaveInstanceState stored.
      String savedFeedback = savedInstanceState != null ? savedInstanceState.getString("saved_state_feedback") : null;
      EditText feedbackEditText = this.feedbackEditText;
      if (feedbackEditText != null) {
         feedbackEditText.setText(savedFeedback);
      }
      feedbackEditText = this.feedbackEditText;
      if (feedbackEditText != null) {
         feedbackEditText.setHint(getIntent().getStringExtra("intent_extra_text_hint"));
      }
      Button cancelButton = this.cancelButton;
      if (cancelButton != null) {
         cancelButton.setOnClickListener(view -> onCancelClicked(view));
      }
      Button submitButton = this.submitButton;
      if (submitButton != null) {
         submitButton.setOnClickListener(view -> onSubmitClicked(view));
      }
      RatingLogger.logExtraFeedbackShown();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Stores the current text under the same key onCreate reads, so a rotation keeps the user's
      // draft.
      super.onSaveInstanceState(outState);
      EditText feedbackEditText = this.feedbackEditText;
      Editable text;
      String feedback;
      if (feedbackEditText != null && (text = feedbackEditText.getText()) != null) {
         feedback = text.toString();
      } else {
         feedback = null;
      }
      outState.putString("saved_state_feedback", feedback);
   }

   public static final class Launcher {
      public Launcher() {
      }

      /**
       * Rejects ratings outside 1 to 5; the hint and title strings are resolved from the launching
       * activity, so callers pass only the tag and rating.
       */
      public final void start(Activity activity, String tag, int chosenRating) {
         if (1 > chosenRating || chosenRating >= 6) {
            throw new IllegalStateException("Check failed.");
         }
         Intent intent = new Intent(activity, RateUsExtraFeedbackDialogActivity.class);
         intent.putExtra("intent_extra_tag", tag);
         intent.putExtra("intent_extra_chosen_rating", chosenRating);
         intent.putExtra("intent_extra_text_hint", activity.getString(StringResources.rateUs_extraFeedback_messageHint));
         GoDialogActivity.Companion.setGoDialogIntentExtras(intent, activity.getString(StringResources.rateUs_extraFeedback_title));
         activity.startActivity(intent);
      }
   }
}
