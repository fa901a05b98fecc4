/*
 * Shows a dialog with a message and a single button for a link that arrives in the launching
 * intent. LinkOpenLauncher.start puts a tag, a URI, the message, the button text and a title into
 * the intent's extras, and onCreate reads them back, throwing IllegalArgumentException if any of
 * them is missing. The tag is stored on the activity and sent through
 * ServerRequests.sendLockOpenPreference on both exits. Pressing back sends it with true. Pressing
 * the button sends it with false, opens the URI in WebViewActivity and finishes. The extra keys
 * written by start and read by onCreate must stay identical.
 */
package im.twogo.godroid.linkopen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import app.command.ServerRequests;
import app.contacts.EmoticonModel;
import app.db.CompatUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoDialogActivity;
import im.twogo.godroid.activities.WebViewActivity;

import views.EmoticonUpdatingTextView;

public final class LinkOpenDialogActivity extends GoDialogActivity {

    /**
     * Shared launcher instance that callers use to open this dialog instead of building the intent
     * themselves.
     */
    public static final LinkOpenLauncher launcher = new LinkOpenLauncher(null);

    /**
     * Set in onCreate from the required tag extra and read through getTag, which throws while it
     * is still null, so neither exit path may run before onCreate has set it.
     */
    public String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = setScreenContent(LayoutIds.open_link_dialog_view);
        View findViewById = view.findViewById(ViewIds.linkOpen_messageView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        final EmoticonUpdatingTextView messageTextView = (EmoticonUpdatingTextView) findViewById;
        View findViewById2 = view.findViewById(ViewIds.linkOpen_button);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        final Button button = (Button) findViewById2;
        // Every required extra is checked before it is used, so an intent that omits one crashes
        // the activity during creation instead of showing a half-filled dialog.
        String messageText = getIntent().getStringExtra("intent_extra_message_text");
        if (messageText == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        String buttonText = getIntent().getStringExtra("intent_extra_button_text");
        if (buttonText == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        String tag = getIntent().getStringExtra("intent_extra_tag");
        if (tag == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        setTag(tag);
        // The URI travels as a Parcelable rather than a string, so it is fetched through
        // CompatUtils with Uri.class as the expected type and only then cast.
        Parcelable parcelableExtraCompat = CompatUtils.getParcelableExtraCompat(getIntent(), "intent_extra_uri", Uri.class);
        if (parcelableExtraCompat == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        final Uri uri = (Uri) parcelableExtraCompat;
        messageTextView.setTextAndFormat(messageText, true, false, false, false, EmoticonModel.getInstance());
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                handleButtonClick(LinkOpenDialogActivity.this, uri, view2);
            }
        });
    }

    /**
     * Returns the stored tag, or throws an uninitialized-property exception if onCreate has not
     * set it yet; the trailing return null is never reached.
     */
    public final String getTag() {
        String tag = this.tag;
        if (tag != null) {
            return tag;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tag");
        return null;
    }

    public final void setTag(String tag) {
        Intrinsics.checkNotNullParameter(tag, "<set-?>");
        this.tag = tag;
    }

    @Override
    public void onBackPressed() {
        // A back press sends the tag with true, the opposite flag to the button path, before the
        // default back handling closes the dialog.
        ServerRequests.sendLockOpenPreference(getTag(), true, null, null);
        super.onBackPressed();
    }

    /**
     * Sends the tag with false, opens the URI's string form in WebViewActivity, then finishes so
     * this dialog is not left behind the web view.
     */
    public static final void handleButtonClick(LinkOpenDialogActivity linkOpenDialogActivity, Uri uri, View view) {
        ServerRequests.sendLockOpenPreference(linkOpenDialogActivity.getTag(), false, null, null);
        WebViewActivity.startActivity(linkOpenDialogActivity, uri.toString());
        linkOpenDialogActivity.finish();
    }

    public static final class LinkOpenLauncher {
        public LinkOpenLauncher() {
        }

        public LinkOpenLauncher(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Null-checks every argument, then stores tag, URI, message and button text under the
         * exact keys onCreate reads; the title goes only to GoDialogActivity's own extras, because
         * onCreate never reads it directly.
         */
        public final void start(Activity activity, String tag, String title, String message, String button, Uri uri) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(tag, "tag");
            Intrinsics.checkNotNullParameter(title, "title");
            Intrinsics.checkNotNullParameter(message, "message");
            Intrinsics.checkNotNullParameter(button, "button");
            Intrinsics.checkNotNullParameter(uri, "uri");
            Intent intent = new Intent(activity, LinkOpenDialogActivity.class);
            intent.putExtra("intent_extra_tag", tag);
            intent.putExtra("intent_extra_uri", uri);
            intent.putExtra("intent_extra_message_text", message);
            intent.putExtra("intent_extra_button_text", button);
            GoDialogActivity.Companion.setGoDialogIntentExtras(intent, title);
            activity.startActivity(intent);
        }
    }
}
