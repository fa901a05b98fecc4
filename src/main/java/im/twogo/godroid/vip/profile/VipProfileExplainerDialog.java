/*
 * An alert dialog activity that explains VIP status on a profile. The launcher passes an
 * own-profile flag plus a title and an OK button through the shared alert extras. modifyMessage
 * chooses the text from that flag. An own profile gets a plain string. A friend's profile gets a
 * spannable string whose trailing link text opens the VIP promotion. setMessage installs a link
 * movement method so that link can receive taps.
 */
package im.twogo.godroid.vip.profile;

import kotlin.Lazy;

import app.resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoAlertDialogActivity;

import kotlin.text.StringsKt;

import vip.VipManager;

public final class VipProfileExplainerDialog extends GoAlertDialogActivity {
    public static final ProfileExplainerLauncher launcher = new ProfileExplainerLauncher(null);

    /**
     * When the extra is absent the flag defaults to false, which selects the friend's-profile
     * text.
     */
    public final Lazy ownProfileArg = lazyBooleanArgument(ProfileExplainerLauncher.EXTRA_IS_OWN_PROFILE, false);

    public static final void launchProfileExplainer(Activity activity, boolean isOwnProfile) {
        launcher.start(activity, isOwnProfile);
    }

    public final boolean isOwnProfile() {
        return (Boolean) ownProfileArg.getValue();
    }

    @Override
    public CharSequence modifyMessage(String message) {
        if (isOwnProfile()) {
            String ownMessage = getString(StringResources.own_profile_vip_message);
            Intrinsics.checkNotNullExpressionValue(ownMessage, "getString(...)");
            return ownMessage;
        }
        // Example: the message "Get VIP now. Learn more" with the subtext "Learn more" gives a
        // span from 13 to 23. If the subtext is missing, indexOf returns -1 and setSpan throws.
        SpannableStringBuilder result = new SpannableStringBuilder();
        String friendMessage = getString(StringResources.friend_profile_vip_message);
        Intrinsics.checkNotNullExpressionValue(friendMessage, "getString(...)");
        String linkSubtext = getString(StringResources.friend_profile_vip_message_link_subtext);
        Intrinsics.checkNotNullExpressionValue(linkSubtext, "getString(...)");
        result.append((CharSequence) friendMessage);
        // The link covers the text from the start of the link subtext to the end of the message
        result.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intrinsics.checkNotNullParameter(widget, "widget");
                // Opens the promotion with this dialog as host and a fixed reference string.
                VipManager.showPromotion(VipProfileExplainerDialog.this, "vipOnProfileRef");
            }
        }, StringsKt.indexOf(friendMessage, linkSubtext, 0, false), friendMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    @Override
    public void setMessage(String message) {
        // Without LinkMovementMethod, a TextView does not pass taps to ClickableSpan, so the
        // friend's-profile link would do nothing.
        super.setMessage(message);
        messageView.setMovementMethod(new LinkMovementMethod());
    }

    public static final class ProfileExplainerLauncher {

        private static final String EXTRA_IS_OWN_PROFILE = "extra_is_own_profile";

        public ProfileExplainerLauncher(DefaultConstructorMarker marker) {
            this();
        }

        public ProfileExplainerLauncher() {}

        public final void start(Activity activity, boolean isOwnProfile) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            final Intent intent = new Intent(activity, VipProfileExplainerDialog.class);
            intent.putExtra(EXTRA_IS_OWN_PROFILE, isOwnProfile);
            // Sets the title and an OK button from string resources, with null for the remaining
            // slots.
            GoAlertDialogActivity.setGoAlertDialogIntentExtras(intent,
                    activity.getString(StringResources.profile_vip_title),
                    null, null, null,
                    activity.getString(StringResources.general_ok),
                    false);
            activity.startActivity(intent);
        }
    }
}
