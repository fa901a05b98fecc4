package im.twogo.godroid.ui.rating;

import android.app.Activity;

import app.db.ChatAction;

/**
 * The rate-us prompt the server asks for (USRP): perform opens RateUsDialogActivity with the
 * server's tag, title, message and rating threshold.
 */
public final class RatingPromptMessage extends ChatAction {
   private final String tag;
   private final String title;
   private final String message;
   private final int ratingThreshold;

   public RatingPromptMessage(String tag, String title, String message, int ratingThreshold) {
      this.tag = tag;
      this.title = title;
      this.message = message;
      this.ratingThreshold = ratingThreshold;
   }

   @Override
   public boolean perform(Activity hostActivity) {
      RateUsDialogActivity.launcher.start(hostActivity, tag, title, message, ratingThreshold);
      return true;
   }
}
