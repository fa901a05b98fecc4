/*
 * Immutable parcelable value holding the text for a verification dialog and the chat bot that
 * dialog can open: the bot's JID, name, image id and opening prompt. As a ChatAction, perform
 * launches the verification dialog with this object as its message payload. The dialog reads the
 * fields back through the getters. Parcel write and read order must match field for field, and
 * equals and hashCode cover all seven fields.
 */
package im.twogo.godroid.identity;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import app.db.ChatAction;
import app.db.Jid;

public final class ChatBotIdentityVerificationMessage extends ChatAction implements Parcelable {
  public final String title;
  public final String body;
  public final String actionButtonText;
  public final Jid chatBotJid;
  public final String chatBotName;
  public final String chatBotImageId;
  public final String chatBotPrompt;
  /**
   * Rebuilds instances when the dialog's intent extra is read back from its parcel.
   */
  public static final Parcelable.Creator<ChatBotIdentityVerificationMessage> CREATOR = new ChatBotIdentityVerificationMessageCreator();

  public ChatBotIdentityVerificationMessage(String title, String body, String actionButtonText, Jid chatBotJid, String chatBotName, String chatBotImageId, String chatBotPrompt) {
    super();
    this.title = title;
    this.body = body;
    this.actionButtonText = actionButtonText;
    this.chatBotJid = chatBotJid;
    this.chatBotName = chatBotName;
    this.chatBotImageId = chatBotImageId;
    this.chatBotPrompt = chatBotPrompt;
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

  public final Jid getChatBotJid() {
    return this.chatBotJid;
  }

  public final String getChatBotName() {
    return this.chatBotName;
  }

  public final String getChatBotImageId() {
    return this.chatBotImageId;
  }

  public final String getChatBotPrompt() {
    return this.chatBotPrompt;
  }

  @Override
  public boolean perform(Activity hostActivity) {
    ChatBotIdentityVerificationDialog.companion.startMessageDialog(hostActivity, this);
    return true;
  }

  @Override
  public String toString() {
    return "ChatBotIdentityVerificationMessage(title=" + this.title + ", body=" + this.body + ", actionButtonText=" + this.actionButtonText + ", chatBotJid=" + this.chatBotJid + ", chatBotName=" + this.chatBotName + ", chatBotImageId=" + this.chatBotImageId + ", chatBotPrompt=" + this.chatBotPrompt + ")";
  }

  @Override
  public int hashCode() {
    // Folds the hashes of all seven fields with multiplier 31 in declaration order, wrapping on
    // int overflow. For first two hashes of 97 and 98, the first step gives 97 * 31 + 98 = 3105.
    // Every field must be non-null here, since a null one throws NullPointerException.
    return (((((this.title.hashCode() * 31 + this.body.hashCode()) * 31 + this.actionButtonText.hashCode()) * 31 + this.chatBotJid.hashCode()) * 31 + this.chatBotName.hashCode()) * 31 + this.chatBotImageId.hashCode()) * 31 + this.chatBotPrompt.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    // The same reference returns true at once. Otherwise the other object must be this type and
    // every field must match under a null-tolerant comparison; checks run in declaration order and
    // the first mismatch returns false.
    if (this != other) {
      if (!(other instanceof ChatBotIdentityVerificationMessage)) {
        return false;
      }

      ChatBotIdentityVerificationMessage that = (ChatBotIdentityVerificationMessage)other;
      if (!Intrinsics.areEqual(this.title, that.title)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.body, that.body)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.actionButtonText, that.actionButtonText)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.chatBotJid, that.chatBotJid)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.chatBotName, that.chatBotName)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.chatBotImageId, that.chatBotImageId)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.chatBotPrompt, that.chatBotPrompt)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public final int describeContents() {
    // Zero flags, because the written contents hold no file descriptors.
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // Fields go out as title, body, button text, JID, name, image id, prompt, the exact order
    // createFromParcel reads them. Changing one order without the other shifts every later field.
    dest.writeString(this.title);
    dest.writeString(this.body);
    dest.writeString(this.actionButtonText);
    // The JID is nested as its own Parcelable and receives the same flags passed in here.
    dest.writeParcelable(this.chatBotJid, flags);
    dest.writeString(this.chatBotName);
    dest.writeString(this.chatBotImageId);
    dest.writeString(this.chatBotPrompt);
  }

   public static final class ChatBotIdentityVerificationMessageCreator implements Parcelable.Creator<ChatBotIdentityVerificationMessage> {
      @Override
      public final ChatBotIdentityVerificationMessage createFromParcel(Parcel parcel) {
         // Java evaluates arguments left to right, so the reads consume the parcel in the order
         // writeToParcel wrote it. The JID is found through this class's class loader.
         return new ChatBotIdentityVerificationMessage(parcel.readString(), parcel.readString(), parcel.readString(), (Jid)parcel.readParcelable(ChatBotIdentityVerificationMessage.class.getClassLoader()), parcel.readString(), parcel.readString(), parcel.readString());
      }

      @Override
      public final ChatBotIdentityVerificationMessage[] newArray(int size) {
         return new ChatBotIdentityVerificationMessage[size];
      }
   }
}
