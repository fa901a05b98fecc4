/*
 * Shows the terms-of-service alert, whose message marks two links with angle-bracket pairs.
 * modifyMessage strips the markers and turns the first marked span into a terms link and the
 * second into a privacy link, each opening a WebViewActivity. onCreate enables link taps on the
 * message view and makes the positive button store acceptance before running the normal positive
 * handling. The Companion fills in the message and positive label from resources and leaves the
 * title and negative label null.
 */
package im.twogo.godroid.activities.dialogs;

import app.resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoAlertDialogActivity;
import im.twogo.godroid.activities.WebViewActivity;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.db.AppPrefs;

public final class TermsOfServiceDialogActivity extends GoAlertDialogActivity {

    public static final Companion Companion = new Companion(null);

    /**
     * These are the markers that formatClickableLinks looks for around each link's text.
     */
    private final String open = "<";
    private final String close = ">";

    public final String getOpen() {
        return this.open;
    }

    public final String getClose() {
        return this.close;
    }

    // Removes the open/close markers around the two links and makes the marked text clickable.
    private final CharSequence formatClickableLinks(String messageText) {
        String message = messageText.substring(0);
        Intrinsics.checkNotNullExpressionValue(message, "substring(...)");

        // Each index is taken after removing the markers before it, so it matches the final
        // stripped text. For "Read <Terms> and <Privacy>.", the indices are tosStart 5, tosEnd 10,
        // privacyStart 15 and privacyEnd 22, which cover "Terms" and "Privacy" in "Read Terms and
        // Privacy.".
        int tosStart = StringsKt.indexOf(message, open, 0, false);

        // replaceFirst with a literal pattern removes only the first marker, leaving later ones in
        // place for the next lookups.
        String temp = Regex.Companion.fromLiteral(open).replaceFirst(message, "");
        int tosEnd = StringsKt.indexOf(temp, close, 0, false);

        temp = Regex.Companion.fromLiteral(close).replaceFirst(temp, "");
        int privacyStart = StringsKt.indexOf(temp, open, 0, false);

        temp = Regex.Companion.fromLiteral(open).replaceFirst(temp, "");
        int privacyEnd = StringsKt.indexOf(temp, close, 0, false);

        temp = Regex.Companion.fromLiteral(close).replaceFirst(temp, "");

        // The message must contain two marker pairs in order. Without them an index is -1, and
        // setting the span fails.
        SpannableStringBuilder sb = new SpannableStringBuilder(temp);
        sb.setSpan(
            new ClickableSpan() {
                public void onClick(View widget) {
                    Intrinsics.checkNotNullParameter(widget, "widget");
                    WebViewActivity.startActivity(TermsOfServiceDialogActivity.this, "https://terms.messenger.example/");
                }
            },
            tosStart,
            tosEnd,
            33
        );
        sb.setSpan(
            new ClickableSpan() {
                public void onClick(View widget) {
                    Intrinsics.checkNotNullParameter(widget, "widget");
                    WebViewActivity.startActivity(TermsOfServiceDialogActivity.this, "https://privacy.messenger.example/");
                }
            },
            privacyStart,
            privacyEnd,
            33
        );
        return sb;
    }

    @Override
    public CharSequence modifyMessage(String messageText) {
        // A null message stays null and is not formatted.
        return messageText != null ? formatClickableLinks(messageText) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A LinkMovementMethod is needed for the ClickableSpans in the message to receive taps.
        messageView.setMovementMethod(new LinkMovementMethod());
        TermsOfServiceDialogActivity activity = this;
        // This replaces any listener already on the button. The preference is written before
        // onPositiveButtonClicked runs, so acceptance is stored even if that handler closes the
        // dialog.
        positiveButton.setOnClickListener(v -> {
            Intrinsics.checkNotNullParameter(v, "view");
            AppPrefs.setBooleanPref("terms_policy_accepted", true);
            activity.onPositiveButtonClicked(v);
        });
    }
    public static final void startActivity(Activity activity) {
        Companion.startActivity(activity);
    }
    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final void startActivity(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intent intent = new Intent(activity, TermsOfServiceDialogActivity.class);
            // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the top of the task instead
            // of stacking a second terms dialog.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The title and negative label are null here, with null and false for the last two
            // options. Only the message and positive label come from resources.
            GoAlertDialogActivity.setGoAlertDialogIntentExtras(
                    intent,
                    null,
                    activity.getString(StringResources.terms_of_service_dialog_message),
                    activity.getString(StringResources.terms_of_service_dialog_positive_button),
                    null,
                    null,
                    false
            );
            activity.startActivity(intent);
        }
    }
}
