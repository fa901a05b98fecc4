/*
 * Shows a profile's star level, its progress toward the next star and a star-boost hint. The
 * static startActivity packs the level, points, points needed, and profile image id and name into
 * the Intent. onCreate reads them once, derives a percentage, fills the toolbar title and progress
 * views, and subscribes to the purchase options state to choose the boost text. onStart replaces
 * the default toolbar avatar with the profile image each time the screen starts.
 */
package im.twogo.godroid.activities;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.twogo.godroid.views.toolbar.GoToolbar;

import java.util.Objects;

import java.util.Locale;

import androidx.appcompat.app.ActionBar;

import purchase.options.OptionsState;
import purchase.options.PurchaseOptionsFlow;

import app.db.ThemeUtils;
import app.db.ViewUtils;

public class StarLevelInfoActivity extends GoActivity {

    private static final String EXTRA_CURRENT_STAR_LEVEL =
            "current_star_level";

    private static final String EXTRA_CURRENT_STAR_POINTS =
            "current_star_points";

    private static final String EXTRA_POINTS_FOR_NEXT_STAR =
            "points_for_next_star";

    private static final String EXTRA_PROFILE_IMAGE_ID =
            "profile_image_id";

    private static final String EXTRA_PROFILE_DISPLAY_NAME =
            "profile_display_name";

    private GoToolbar toolbar;
    private ImageView currentStarImageView;
    private TextView currentLevelSummaryView;
    private RelativeLayout starProgressLayout;
    private TextView progressSummaryText;
    private ImageView leftStarView;
    private ImageView rightStarView;
    private ProgressBar starProgressView;
    private TextView starBoostCategoryView;
    private TextView starBoostSummaryView;

    private String profileImageId;

    /**
     * These values are read from the Intent in onCreate and are not saved separately, so a
     * recreated activity rereads the same extras.
     */
    private int starLevel;
    private int currentStarPoints;
    private int pointsForNextStar;
    private double starPercentage;

    /**
     * The starsForNextLevel argument is stored under the points-needed key, and onCreate uses that
     * value as the divisor for the current points.
     */
    public static void startActivity(Context context, String profileImageId, String profileDisplayName, int starPoints, int starsForNextLevel, int currentStarLevel) {
        final Intent intent = new Intent(context, StarLevelInfoActivity.class);
        intent.putExtra(EXTRA_CURRENT_STAR_LEVEL, currentStarLevel);
        intent.putExtra(EXTRA_CURRENT_STAR_POINTS, starPoints);
        intent.putExtra(EXTRA_POINTS_FOR_NEXT_STAR, starsForNextLevel);
        intent.putExtra(EXTRA_PROFILE_IMAGE_ID, profileImageId);
        intent.putExtra(EXTRA_PROFILE_DISPLAY_NAME, profileDisplayName);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate. The no-action-bar theme lets the toolbar be
        // installed as the support action bar below.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_starlevel_summary);

        toolbar = findViewById(ViewIds.tool_bar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(false);

        toolbar.setDefaultGenderlessAvatarNavigationIcon(1);
        currentStarImageView = findViewById(ViewIds.current_star_image);
        currentLevelSummaryView = findViewById(ViewIds.current_star_summary);

        starProgressLayout = findViewById(ViewIds.star_progress_layout);
        progressSummaryText = findViewById(ViewIds.star_progress_summary);
        leftStarView = findViewById(ViewIds.left_star_view);
        rightStarView = findViewById(ViewIds.right_star_view);
        starProgressView = findViewById(ViewIds.star_progress_bar);
        starBoostCategoryView = findViewById(ViewIds.boost_star_category);
        starBoostSummaryView = findViewById(ViewIds.boost_star_summary_view);

        final Intent intent = getIntent();
        profileImageId = intent.getStringExtra(EXTRA_PROFILE_IMAGE_ID);
        final String profileName = intent.getStringExtra(EXTRA_PROFILE_DISPLAY_NAME);
        // Missing extras default to 0. With pointsForNextStar at 0, the division below gives
        // infinity, or NaN when the points are also 0; levels 15 and above never display that
        // value.
        starLevel = intent.getIntExtra(EXTRA_CURRENT_STAR_LEVEL, 0);
        pointsForNextStar = intent.getIntExtra(EXTRA_POINTS_FOR_NEXT_STAR, 0);
        currentStarPoints = intent.getIntExtra(EXTRA_CURRENT_STAR_POINTS, 0);
        // The 100. literal makes this a floating-point division that keeps the fraction. For
        // example, 350 of 1000 points gives 35.0, and 1 of 3 gives 33.333…
        starPercentage = 100. * currentStarPoints / pointsForNextStar;

        getSupportActionBar().setTitle(profileName);
        currentStarImageView.setImageResource(ViewUtils.getStarLargeIconRes(starLevel));

        // There are three states the progress bar and related views can be in: disabled, running or completed/maxed out.
        // Disabled is set in conjunction with high star levels.
        final String currentText = getString(StringResources.help_current_star, ViewUtils.getStarLevelName(starLevel));
        currentLevelSummaryView.setText(currentText);

        // Levels above 15 hide the whole progress block. Exactly 15 keeps the block but shows only
        // the completion text, with both stars and the bar hidden.
        if (starLevel >= 15) {
            if (starLevel == 15) {
                final String completedText = getString(StringResources.help_next_final_star_achieved);
                progressSummaryText.setText(completedText);
                leftStarView.setVisibility(View.GONE);
                rightStarView.setVisibility(View.GONE);
                starProgressView.setVisibility(View.GONE);
                starProgressLayout.setVisibility(View.VISIBLE);
            } else {
                starProgressLayout.setVisibility(View.GONE);
            }
        } else {
            // Locale.US keeps a dot as the decimal separator; for example, 35.678 renders as
            // 35.68%.
            final String percentText = String.format(Locale.US, "%.2f%%", starPercentage);
            final String summaryText = getString(StringResources.help_next_star_progress, percentText, ViewUtils.getNextStarLevelName(starLevel));
            progressSummaryText.setText(summaryText);
            leftStarView.setImageResource(ViewUtils.getStarIconRes(starLevel));
            rightStarView.setImageResource(ViewUtils.getNextStarIconRes(starLevel));
            // The int cast truncates, so 35.99 percent fills the bar to 35.
            starProgressView.setProgress((int) starPercentage);

            // Visibility is set explicitly in each branch so that every view ends in a known state
            // whatever the layout defaults are.
            leftStarView.setVisibility(View.VISIBLE);
            rightStarView.setVisibility(View.VISIBLE);
            starProgressView.setVisibility(View.VISIBLE);
            starProgressLayout.setVisibility(View.VISIBLE);
        }

        // observeOn moves delivery to the main thread because the handler touches views, and the
        // subscription is passed to disposeOnDestroy. States other than NotSupportedState and
        // LoadedState leave the boost views as they are.
        disposeOnDestroy(PurchaseOptionsFlow.INSTANCE.observeState()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext((state) -> {
                    if (state instanceof OptionsState.NotSupportedState) {
                        // If gocredits are not supported, show the boost star option without them.
                        final String boostText = getString(StringResources.help_boost_star_without_gocredits);
                        starBoostSummaryView.setText(boostText);
                        starBoostSummaryView.setVisibility(View.VISIBLE);
                        starBoostCategoryView.setVisibility(View.VISIBLE);
                    }

                    if (state instanceof OptionsState.LoadedState) {
                        // If gocredits are supported, show the boost star option
                        final String boostText = getString(StringResources.help_boost_star_with_gocredits);
                        starBoostSummaryView.setText(boostText);
                        starBoostSummaryView.setVisibility(View.VISIBLE);
                        starBoostCategoryView.setVisibility(View.VISIBLE);
                    }
                }).subscribe()
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed with no action, so it never reaches the base handler; up navigation was
        // disabled in onCreate and the navigation icon shows an avatar.
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without an image id, the default avatar set in onCreate stays. Running this in onStart
        // reapplies the image each time the screen starts.
        if (ViewUtils.hasText(profileImageId)) {
            toolbar.setNavigationIconImage(profileImageId, 1);
        }
    }
}
