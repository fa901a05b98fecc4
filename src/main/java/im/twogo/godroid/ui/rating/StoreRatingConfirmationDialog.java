/*
 * Confirms a high rating and then starts the Google Play in-app review flow. Pressing Okay sends
 * the rating with the tag, swaps the button for a progress bar and asynchronously requests a
 * ReviewInfo. On success it launches the review flow and finishes when that flow's task completes;
 * on failure it shows an error alert and finishes. The ReviewManager is created in onCreate and
 * must exist before Okay is pressed; back sends sendUserLoad and logs a dismissal instead.
 */
package im.twogo.godroid.ui.rating;

import app.contacts.EmoticonModel;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import app.analytics.RatingLogger;

import app.command.ServerRequests;

import im.twogo.godroid.activities.GoDialogActivity;

import com.google.android.gms.tasks.Task;

import app.db.AlertAction;

import java.util.Objects;

import views.EmoticonUpdatingTextView;

public final class StoreRatingConfirmationDialog extends GoDialogActivity {
   public static final StoreRatingConfirmationDialog.Launcher launcher = new StoreRatingConfirmationDialog.Launcher();
   public EmoticonUpdatingTextView messageView;
   public Button okayButton;
   public ProgressBar progressBar;
   /**
    * Created in onCreate; the methods below fail on requireNonNull if it is missing.
    */
   public com.google.android.play.core.review.ReviewManager reviewManager;

   /**
    * Runs when the requestReviewFlow task completes. Success is logged once the flow is launched,
    * not when it ends; every failure shows the same generic alert.
    */
   private void onReviewInfoReceived(Task task) {
      if (task.isSuccessful()) {
         com.google.android.play.core.review.ReviewInfo reviewInfo = (com.google.android.play.core.review.ReviewInfo) task.getResult();
         com.google.android.play.core.review.ReviewManager reviewManager = this.reviewManager;
         Objects.requireNonNull(reviewManager);
         Task reviewFlow = reviewManager.launchReviewFlow(this, reviewInfo);
         // launchReviewFlow takes this activity as its host, so finish waits until the flow's task
         // completes instead of running right away.
         reviewFlow.addOnCompleteListener(finishedTask -> finish());
         RatingLogger.logReviewSucceeded();
         return;
      }
      Exception exception = task.getException();
      if (exception instanceof com.google.android.play.core.review.ReviewException) {
         ((com.google.android.play.core.review.ReviewException) exception).getErrorCode();
         new AlertAction(getString(StringResources.error_title), getString(StringResources.app_rating_unknown_error)).perform(this);
         finish();
      } else {
         // Errors that are not ReviewException take the same path: alert, finish, and the failure
         // log below.
         new AlertAction(getString(StringResources.error_title), getString(StringResources.app_rating_unknown_error)).perform(this);
         finish();
      }
      RatingLogger.logReviewFailed();
   }

   /**
    * The rating extra defaults to 1 and is sent with a null message before the review is
    * requested, so it is reported whether or not the review flow succeeds. Hiding the button stops
    * a second tap; the requireNonNull calls throw if the layout lacks either view.
    */
   private void onOkayClicked(View view) {
      String tag = getIntent().getStringExtra("intent_extra_tag");
      Objects.requireNonNull(tag);
      ServerRequests.sendUserProfileRequest(tag, getIntent().getIntExtra("intent_extra_rating", 1), null, null, null);
      Button okayButton = this.okayButton;
      Objects.requireNonNull(okayButton);
      okayButton.setVisibility(View.GONE);
      ProgressBar progressBar = this.progressBar;
      Objects.requireNonNull(progressBar);
      progressBar.setVisibility(View.VISIBLE);
      requestReview(this);
   }

   public final void requestReview(Context context) {
      com.google.android.play.core.review.ReviewManager reviewManager = this.reviewManager;
      Objects.requireNonNull(reviewManager);
      // requestReviewFlow is asynchronous; the result arrives in onReviewInfoReceived through the
      // completion listener.
      Task reviewInfoRequest = reviewManager.requestReviewFlow();
      reviewInfoRequest.addOnCompleteListener(task -> onReviewInfoReceived(task));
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
      View screenContent = setScreenContent(LayoutIds.rate_play_store_confirmation_dialog_view);
      this.messageView = (EmoticonUpdatingTextView) screenContent.findViewById(ViewIds.rateUs_confirmation_messageView);
      this.okayButton = (Button) screenContent.findViewById(ViewIds.rateUs_confirmation_okay);
      this.progressBar = (ProgressBar) screenContent.findViewById(ViewIds.rateUs_progressBar);
      EmoticonUpdatingTextView messageView = this.messageView;
      if (messageView != null) {
         // Uses the same text formatting call as the rating prompt, with the shared EmoticonModel.
         messageView.setTextAndFormat(getIntent().getStringExtra("intent_extra_message_text"), true, false, false, false, EmoticonModel.getInstance());
      }
      Button okayButton = this.okayButton;
      if (okayButton != null) {
         okayButton.setOnClickListener(view -> onOkayClicked(view));
      }
      // Created after the click listener is set, but before any click can be handled, because
      // clicks are delivered only after onCreate returns.
      this.reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);
      RatingLogger.logStoreConfirmShown();
   }

   public static final class Launcher {
      public Launcher() {
      }

      public final void start(Activity activity, String tag, String titleText, String messageText, int rating) {
         // Rating must be 1 to 5, and title and message must be non-empty; otherwise
         // IllegalStateException is thrown before any intent is built.
         if (1 > rating || rating >= 6) {
            throw new IllegalStateException("Check failed.");
         }
         if (TextUtils.isEmpty(titleText)) {
            throw new IllegalStateException("Check failed.");
         }
         if (TextUtils.isEmpty(messageText)) {
            throw new IllegalStateException("Check failed.");
         }
         Intent intent = new Intent(activity, StoreRatingConfirmationDialog.class);
         intent.putExtra("intent_extra_tag", tag);
         intent.putExtra("intent_extra_message_text", messageText);
         intent.putExtra("intent_extra_rating", rating);
         GoDialogActivity.Companion.setGoDialogIntentExtras(intent, titleText);
         activity.startActivity(intent);
      }
   }
}
