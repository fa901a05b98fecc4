/*
 * Help screen that shows a version label and turns the whole "read the room rules" string into a
 * link to the room rules screen. The only entry point is startActivity, which launches it from any
 * activity without extras.
 */
package im.twogo.godroid.activities;

import app.resources.Dimens;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Objects;

import app.db.ViewUtils;
import app.db.ThemeUtils;

public class HelpActivity extends GoActivity {

    public static void startActivity(Activity activity) {
        Intent startHelpActivityIntent = new Intent(activity, HelpActivity.class);
        activity.startActivity(startHelpActivityIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the inflated layout picks it up.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_help_view);
        // Adds top margin to the content so it is not hidden under the action bar.
        applyTopMarginToProtectActionBar(ViewIds.help_content_id);

        ActionBar actionBar = getSupportActionBar();
        // Fails fast with a NullPointerException if the applied theme provides no action bar,
        // because the next lines configure it.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        TextView versionNumberView = findViewById(ViewIds.help_screen_version_number);
        // Shows the hard-coded version label; the "version unavailable" string is used only if
        // that label is empty.
        if (ViewUtils.hasLength("v6.0.35")) {
            versionNumberView.setText("v6.0.35");
        } else {
            versionNumberView.setText(getString(StringResources.pref_version_unavailable));
        }

        String linkedString = getString(StringResources.help_room_read_rules);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(linkedString);

        ClickableSpan roomRulesLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                RoomsAboutActivity.startActivity(HelpActivity.this);
            }
        };

        // The span runs from 0 to the string's length, so a tap anywhere on the text opens the
        // rules screen.
        stringBuilder.setSpan(roomRulesLink, 0, linkedString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView roomRulesView = findViewById(ViewIds.help_screen_room_rules);
        roomRulesView.setText(stringBuilder);
        // Without a LinkMovementMethod, the TextView would not send taps to the ClickableSpan.
        roomRulesView.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Builds a wrap-content image view with 16-unit top and start margins. A bottom margin of the
     * same size is added only when isLast is true, which spaces out the last item in a list.
     */
    private ImageView createImageView(boolean isLast) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, this.getResources()
                        .getDimensionPixelSize(Dimens.standard_16), 0,
                isLast ? this.getResources()
                        .getDimensionPixelSize(Dimens.standard_16) : 0);
        layoutParams.setMarginStart(
                this.getResources().getDimensionPixelSize(Dimens.standard_16));
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }
}
