/*
 * Hosts a splash overlay above a content container. Callers inflate their screens into the
 * container with setScreenContent, then call fadeOutSplashScreen to swap which layer is visible.
 * The activity also counts connecting states so that the connecting indicator appears only after
 * repeated sightings. It filters some activity result codes before the base class sees them.
 */
package im.twogo.godroid.activities;

import app.system.ActivityManagerProvider;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.auth.AccountState;

import app.db.NetworkStateBinder;
import app.db.ThemeUtils;

public class SplashActivity extends GoActivity {

    private RelativeLayout splashLayout;
    private FrameLayout contentLayout;

    public void debugMethodImagePressed(View view) {
    }

    public void fadeOutSplashScreen() {
        final Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // Visibility switches right after the fade starts, so isSplashScreenVisible reports false
        // from this call on.
        splashLayout.startAnimation(fadeOut);
        splashLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    public boolean isSplashScreenVisible() {
        return splashLayout.getVisibility() == View.VISIBLE;
    }

    // Connecting is only shown once the connecting state has been seen more than once.
    private int connectingStateSeenCount = 0;

    /**
     * Example: the first call with an active connecting state sets the count to 1 and returns
     * false, and the second sets it to 2 and returns true. The count never resets, so every later
     * call returns true even when the state is no longer connecting.
     */
    @Override
    public boolean mayShowConnecting(AccountState accountState) {
        if (accountState.isConnecting() && accountState.isActive()) {
            connectingStateSeenCount++;
        }

        return (connectingStateSeenCount > 1);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.BOTH;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results 99 and 100 are swallowed, 98 closes this activity, and every other code goes to
        // the base handler.
        if (resultCode == 99 || resultCode == 100) {
            return; // done -> do nothing
        }

        if (resultCode == 98) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate so it is in place when the layout is inflated.
        // SignupDetailsActivity instances get the regular theme instead of the splash one.
        if (this instanceof SignupDetailsActivity) {
            ThemeUtils.applyTheme(this);
        } else {
            ThemeUtils.applySplashTheme(this);
        }

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.splash_activity_view);
        splashLayout = findViewById(ViewIds.splash_layout);
        contentLayout = findViewById(ViewIds.content_container);
        final TextView versionText = findViewById(ViewIds.splash_version);

        versionText.setVisibility(View.GONE);

        NetworkStateBinder.attachNetworkReceiver(this);
    }

    public View setScreenContent(int layoutId) {
        final LayoutInflater inflater = ActivityManagerProvider.getLayoutInflater(this);
        // Inflating with a null parent means the root's layout_ attributes are not applied, so the
        // view takes the container's default params when it is added. This needs onCreate to have
        // set contentLayout first.
        final View view = inflater.inflate(layoutId, null);
        contentLayout.addView(view);
        return view;
    }

    @Override
    public boolean loggingInAndConnectingBothMeanConnecting() {
        return false;
    }
}
