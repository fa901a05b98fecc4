/*
 * Shows a modal dialog for one step of chat bot identity verification. The dialog is filled from
 * one of two parcelable intent extras: a verification message or an outcome message. The text
 * getters prefer the message payload and fall back to the outcome payload. onCreate uses them to
 * set the title, the body and the single button, and adds a generated round icon. The button opens
 * a private chat with the bot only when a message payload is present, then always closes the
 * dialog. The companion starts the activity with one of the two extras put, never both.
 */
package im.twogo.godroid.identity;

import app.contacts.EmoticonModel;

import kotlin.Lazy;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.image2.RoundedBitmapDrawable;

import im.twogo.godroid.activities.GoDialogActivity;
import im.twogo.godroid.activities.PrivateChatActivity;

import app.db.ViewUtils;

import views.EmoticonUpdatingTextView;

public final class ChatBotIdentityVerificationDialog extends GoDialogActivity {
  /**
   * The companion's start methods write the same literal strings as these keys, so the two must
   * stay identical.
   */
  private static final String EXTRA_OUTCOME_PAYLOAD = "extra_outcome_payload";
  private static final String EXTRA_MESSAGE_PAYLOAD = "extra_message_payload";

  public static final Companion companion = new Companion(null);
  /**
   * Each typed getter below reads one of these holders. A Lazy resolves on its first getValue call
   * and then returns the cached result, so each view is looked up and each extra read at most
   * once.
   */
  public final Lazy iconView;
  public final Lazy messageView;
  public final Lazy neutralButton;
  public final Lazy messagePayload;
  public final Lazy outcomePayload;

  /**
   * Only creates the lazy holders; no view or extra is read until a getter is first called.
   */
  public ChatBotIdentityVerificationDialog() {
    this.iconView = lazyView(ViewIds.chat_bot_identity_verification_icon);
    this.messageView = lazyView(ViewIds.chat_bot_identity_verification_message);
    this.neutralButton = lazyView(ViewIds.chat_bot_identity_verification_neutral_button);
    this.messagePayload = lazyParcelableArgument(EXTRA_MESSAGE_PAYLOAD, ChatBotIdentityVerificationMessage.class);
    this.outcomePayload = lazyParcelableArgument(EXTRA_OUTCOME_PAYLOAD, ChatBotIdentityVerificationOutcomeMessage.class);
  }

  /**
   * Uses the message payload's title when that payload exists and its title is non-null. Otherwise
   * it uses the outcome payload's title, and throws IllegalArgumentException if that payload is
   * also null.
   */
  public final String getTitleText() {
    ChatBotIdentityVerificationMessage message = getMessagePayload();
    String title;
    if (message != null && (title = message.getTitle()) != null) {
      return title;
    } else {
      ChatBotIdentityVerificationOutcomeMessage outcome = getOutcomePayload();
      if (outcome == null) {
        throw new IllegalArgumentException("Required value was null.");
      } else {
        return outcome.getTitle();
      }
    }
  }

  /**
   * Same fallback as getTitleText, applied to the body text.
   */
  public final String getMessageText() {
    ChatBotIdentityVerificationMessage message = getMessagePayload();
    String body;
    if (message != null && (body = message.getBody()) != null) {
      return body;
    } else {
      ChatBotIdentityVerificationOutcomeMessage outcome = getOutcomePayload();
      if (outcome == null) {
        throw new IllegalArgumentException("Required value was null.");
      } else {
        return outcome.getBody();
      }
    }
  }

  /**
   * Same fallback again, for the label of the one button both kinds of dialog show.
   */
  public final String getActionButtonText() {
    ChatBotIdentityVerificationMessage message = getMessagePayload();
    String actionButtonText;
    if (message != null && (actionButtonText = message.getActionButtonText()) != null) {
      return actionButtonText;
    } else {
      ChatBotIdentityVerificationOutcomeMessage outcome = getOutcomePayload();
      if (outcome == null) {
        throw new IllegalArgumentException("Required value was null.");
      } else {
        return outcome.getActionButtonText();
      }
    }
  }

  public final AppCompatImageView getIconView() {
    return (AppCompatImageView)this.iconView.getValue();
  }

  public final EmoticonUpdatingTextView getMessageView() {
    return (EmoticonUpdatingTextView)this.messageView.getValue();
  }

  public final Button getNeutralButton() {
    return (Button)this.neutralButton.getValue();
  }

  public final ChatBotIdentityVerificationMessage getMessagePayload() {
    return (ChatBotIdentityVerificationMessage)this.messagePayload.getValue();
  }

  public final ChatBotIdentityVerificationOutcomeMessage getOutcomePayload() {
    return (ChatBotIdentityVerificationOutcomeMessage)this.outcomePayload.getValue();
  }

  // Back is ignored while a verification message (not an outcome) is shown.
  @Override
  public void onBackPressed() {
    if (this.getMessagePayload() == null) {
      super.onBackPressed();
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout is set before any call below first reads a lazy view property.
    this.setScreenContent(LayoutIds.chatbot_identity_verification_view);
    // The three text getters throw when neither payload is present, so onCreate cannot complete
    // without one of the two extras.
    this.setTitle(this.getTitleText());
    this.getIconView().setImageDrawable(this.createIconBitmap());
    this.getMessageView().setTextAndFormat(this.getMessageText(), false, false, false, true, EmoticonModel.getInstance());
    this.getNeutralButton().setText(this.getActionButtonText());
    Button button = this.getNeutralButton();
    ChatBotIdentityVerificationDialog dialog = this;
    // The lambda hands this dialog to the static handler, which reads the payload through the
    // getters.
    button.setOnClickListener(view -> onNeutralButtonClicked(dialog, view));
  }

  // Blue square with a white photo icon inset into it.
  public final Drawable createIconDrawable() {
    // The rectangle has no bounds of its own; it fills whatever bounds the layer drawable gives
    // it.
    ShapeDrawable backgroundShape = new ShapeDrawable(new RectShape());
    backgroundShape.getPaint().setColor(Color.parseColor("#146DC3"));
    Drawable loadedDrawable = ContextCompat.getDrawable(this, DrawableIds.ic_add_a_photo_24px);
    // ContextCompat.getDrawable can return null; that case fails at once instead of drawing an
    // empty icon.
    if (loadedDrawable == null) {
      throw new IllegalArgumentException("Required value was null.");
    } else {
      Drawable attachmentDrawable = loadedDrawable;
      DrawableCompat.setTint(attachmentDrawable, -1);
      // Both sizes are converted from dp to pixels. The icon is 90 dp square and the glyph is
      // inset 16 dp on every side, leaving 90 - 2 * 16 = 58 dp for the glyph.
      int iconPadding = ViewUtils.dipToPixelsInt(this.getResources(), 16.0F);
      int iconSize = ViewUtils.dipToPixelsInt(this.getResources(), 90.0F);
      Drawable iconDrawable = new InsetDrawable(attachmentDrawable, iconPadding);
      iconDrawable.setBounds(0, 0, iconSize, iconSize);
      Drawable layeredDrawable = new LayerDrawable(new Drawable[]{backgroundShape, iconDrawable});
      // These bounds are needed: createIconBitmap uses their right and bottom as the bitmap width
      // and height. Empty bounds would give a zero size, which Bitmap.createBitmap rejects.
      layeredDrawable.setBounds(0, 0, iconSize, iconSize);
      return layeredDrawable;
    }
  }

  // Renders the icon drawable into a bitmap and wraps it in a rounded drawable.
  public final Drawable createIconBitmap() {
    Drawable iconDrawable = this.createIconDrawable();
    // ARGB_8888 keeps an alpha channel, so pixels the layers leave unpainted stay transparent.
    Bitmap iconBitmap = Bitmap.createBitmap(iconDrawable.getBounds().right, iconDrawable.getBounds().bottom, Bitmap.Config.ARGB_8888);
    Canvas iconCanvas = new Canvas(iconBitmap);
    iconDrawable.draw(iconCanvas);
    RoundedBitmapDrawable iconDrawableRound = new RoundedBitmapDrawable(this.getResources(), iconBitmap, 0);
    iconDrawableRound.roundFully(0);
    return iconDrawableRound;
  }

  // Opens the chat with the bot when a verification message is shown, then closes the dialog.
  public static final void onNeutralButtonClicked(ChatBotIdentityVerificationDialog dialog, View view) {
    // Only a message payload names a bot to open; for an outcome dialog the click just closes it.
    if (dialog.getMessagePayload() != null) {
      ChatBotIdentityVerificationMessage message = dialog.getMessagePayload();
      if (message == null) {
        throw new IllegalArgumentException("Required value was null.");
      }

      // Passes the bot's JID as its raw value, plus its name, image id and prompt, with nulls for
      // the three parameters this dialog does not supply.
      PrivateChatActivity.startActivity(dialog, message.getChatBotJid().getValue(), message.getChatBotName(), message.getChatBotImageId(), null, null, null, message.getChatBotPrompt());
    }

    // Runs for both payload kinds, after the chat has been started when there is one.
    dialog.finish();
  }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public Companion() {
      }

      public final void startMessageDialog(Activity activity, ChatBotIdentityVerificationMessage message) {
         Intent intent = new Intent(activity, ChatBotIdentityVerificationDialog.class);
         // SINGLE_TOP is OR-ed into the existing flags. If this dialog is already at the top of
         // the task, Android delivers the intent to that instance through onNewIntent instead of
         // creating another.
         intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         // Only the message extra is put here, never the outcome extra.
         intent.putExtra("extra_message_payload", message);
         activity.startActivity(intent);
      }

      public final void startOutcomeDialog(Activity activity, ChatBotIdentityVerificationOutcomeMessage outcome) {
         Intent intent = new Intent(activity, ChatBotIdentityVerificationDialog.class);
         intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         // Mirrors startMessageDialog but puts only the outcome extra, so the opened dialog allows
         // back and its button just closes it.
         intent.putExtra("extra_outcome_payload", outcome);
         activity.startActivity(intent);
      }
   }
}
