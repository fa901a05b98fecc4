/*
 * Immutable parcelable value holding only the title, body and button label for the dialog shown
 * after verification. Its perform launches the verification dialog in outcome mode, where the
 * button simply closes the dialog and back is allowed. It parcels three strings in a fixed order
 * and compares by value.
 */
package im.twogo.godroid.identity;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import app.db.ChatAction;

public final class ChatBotIdentityVerificationOutcomeMessage extends ChatAction implements Parcelable {
  public final String title;
  public final String body;
  public final String actionButtonText;
  public static final Parcelable.Creator<ChatBotIdentityVerificationOutcomeMessage> CREATOR = new ChatBotIdentityVerificationOutcomeMessageCreator();

  public ChatBotIdentityVerificationOutcomeMessage(String title, String body, String actionButtonText) {
    super();
    this.title = title;
    this.body = body;
    this.actionButtonText = actionButtonText;
  }

  public final String getTitle() {
    return this.title;
  }

  public final String getBody() {
    return this.body;
  }

  public final String getActionButtonText() {
    return this.actionButtonText;
  }

  @Override
  public boolean perform(Activity hostActivity) {
    // Always returns true after starting the outcome dialog.
    ChatBotIdentityVerificationDialog.companion.startOutcomeDialog(hostActivity, this);
    return true;
  }

  @Override
  public String toString() {
    return "ChatBotIdentityVerificationOutcomeMessage(title=" + this.title + ", body=" + this.body + ", actionButtonText=" + this.actionButtonText + ")";
  }

  @Override
  public int hashCode() {
    // Folds the three string hashes with multiplier 31, so the result is title * 961 + body * 31 +
    // button text, wrapping on overflow. With hashes 97, 98 and 99 it gives (97 * 31 + 98) * 31 +
    // 99 = 96354. A null field throws NullPointerException.
    return (this.title.hashCode() * 31 + this.body.hashCode()) * 31 + this.actionButtonText.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    // The same reference returns true at once. Otherwise the type and all three fields must match,
    // compared null-tolerantly.
    if (this != other) {
      if (!(other instanceof ChatBotIdentityVerificationOutcomeMessage)) {
        return false;
      }

      ChatBotIdentityVerificationOutcomeMessage that = (ChatBotIdentityVerificationOutcomeMessage)other;
      if (!Intrinsics.areEqual(this.title, that.title)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.body, that.body)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.actionButtonText, that.actionButtonText)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // Written as title, body, button text, the same order createFromParcel reads them back.
    dest.writeString(this.title);
    dest.writeString(this.body);
    dest.writeString(this.actionButtonText);
  }

   public static final class ChatBotIdentityVerificationOutcomeMessageCreator implements Parcelable.Creator<ChatBotIdentityVerificationOutcomeMessage> {
      @Override
      public final ChatBotIdentityVerificationOutcomeMessage createFromParcel(Parcel parcel) {
         // Arguments are evaluated left to right, so the three reads match the write order.
         return new ChatBotIdentityVerificationOutcomeMessage(parcel.readString(), parcel.readString(), parcel.readString());
      }

      @Override
      public final ChatBotIdentityVerificationOutcomeMessage[] newArray(int size) {
         return new ChatBotIdentityVerificationOutcomeMessage[size];
      }
   }
}
