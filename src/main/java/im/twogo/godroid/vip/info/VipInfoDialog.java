/*
 * Shows one VipInfoMessage as a dialog activity. The launcher puts the message into the Intent as
 * a Parcelable extra. In onCreate the payload is read back and drives everything on screen: a VIP
 * badge built from its star level and VIP status, the title, and the body, which is formatted with
 * emoticons. The single button finishes the activity. The optional tone and vibration run later,
 * once the activity is resumed, and a resume callback is registered only when the payload asks for
 * at least one of them.
 */
package im.twogo.godroid.vip.info;

import app.contacts.EmoticonModel;

import kotlin.Lazy;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoDialogActivity;

import app.db.CompatUtils;

import app.badge.VipStatusDrawable;

import sound.ToneHelper;

import views.EmoticonUpdatingTextView;

public final class VipInfoDialog extends GoDialogActivity {
    /**
     * Shared entry point for callers such as VipInfoMessage.perform, so the extra key stays
     * private to the launcher.
     */
    public static final VipInfoDialogLauncher launcher = new VipInfoDialogLauncher(null);

    /**
     * The view getters below are only called after setScreenContent has set the layout in
     * onCreate.
     */
    public final Lazy iconView = lazyView(ViewIds.vip_info_presentation_icon);
    public final Lazy messageTextView = lazyView(ViewIds.vip_info_presentation_message);
    public final Lazy neutralButton = lazyView(ViewIds.vip_info_presentation_neutral_button);

    /**
     * Reads the payload that VipInfoDialogLauncher.start stored under EXTRA_PAYLOAD.
     */
    public final Lazy payloadArg = lazyRequireParcelableArgument(
            VipInfoDialogLauncher.EXTRA_PAYLOAD, VipInfoMessage.class);

    public final AppCompatImageView getIconView() {
        return (AppCompatImageView) iconView.getValue();
    }

    private EmoticonUpdatingTextView getMessageView() {
        return (EmoticonUpdatingTextView) messageTextView.getValue();
    }

    private Button getNeutralButton() {
        return (Button) neutralButton.getValue();
    }

    public final VipInfoMessage getPayload() {
        return (VipInfoMessage) payloadArg.getValue();
    }

    public static final void finishOnClick(VipInfoDialog dialog, View v) {
        dialog.finish();
    }

    /**
     * Each effect is checked on its own. For example, playTone true with vibrate false plays the
     * tone and skips vibration.
     */
    public static final void applyEffectsOnResume(final VipInfoDialog dialog) {
        if (dialog.getPayload().getPlayTone()) {
            Context applicationContext = dialog.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            ToneHelper.play(applicationContext);
        }
        if (dialog.getPayload().getVibrate()) {
            CompatUtils.vibrate(dialog, 100L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenContent(LayoutIds.vip_info_view);
        // Only the star level and VIP status come from the payload; the other badge arguments are
        // fixed for this dialog.
        getIconView().setImageDrawable(new VipStatusDrawable(this,
                getPayload().getStarLevel(),
                getPayload().getVip(), false, true, 90.0f, 0.0f, 64, null).getDrawable());
        setTitle(getPayload().getTitle());
        getMessageView().setTextAndFormat(getPayload().getBody(),
                false, false, false, true, EmoticonModel.getInstance());
        getNeutralButton().setOnClickListener(view -> finishOnClick(this, view));
        // A message with both flags false schedules no resume work at all.
        if (getPayload().getPlayTone() || getPayload().getVibrate()) {
            withResumed(() -> applyEffectsOnResume(this));
        }
    }

    public static final class VipInfoDialogLauncher {

        private static final String EXTRA_PAYLOAD = "extra_payload";

        public VipInfoDialogLauncher(DefaultConstructorMarker marker) {
            this();
        }

        public VipInfoDialogLauncher() {}

        public final void start(Activity activity, VipInfoMessage message) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(message, "payload");
            final Intent intent = new Intent(activity, VipInfoDialog.class);
            // FLAG_ACTIVITY_SINGLE_TOP stops a second copy of this dialog from stacking on one
            // already at the top of the task.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_PAYLOAD, message);
            activity.startActivity(intent);
        }
    }
}
