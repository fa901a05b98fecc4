/*
 * Screen where the user enters a mobile number to request a VIP verification code. The submit
 * button stays disabled until the input's validator reports a valid value. Pressing it locks the
 * form, shows a progress bar and sends the trimmed number through VipManager on an IO thread. The
 * result or error is delivered on the main thread to the two consumer classes, and the screen
 * closes once the request ends either way.
 */
package im.twogo.godroid.vip.verification;

import kotlin.Lazy;

import tracking.ActivityTracker;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import vip.VipManager;

import app.db.ThemeUtils;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import im.twogo.godroid.activities.GoActivity;

public final class VipMobileNumberVerificationActivity extends GoActivity {
    public static final Launcher launcher = new Launcher();
    public final Lazy mobileNumberInput;
    public final Lazy progressView;
    public final Lazy submitButton;
    public final Lazy toolbarView;

    public static final class Launcher {
        public Launcher() {
        }

        public final void launch(Activity activity) {
            activity.startActivity(new Intent(activity, VipMobileNumberVerificationActivity.class));
        }
    }

    public VipMobileNumberVerificationActivity() {
        int i = ViewIds.vip_verify_mobile_number_toolbar;
        this.toolbarView = lazyView(i);
        this.mobileNumberInput = lazyView(ViewIds.vip_verify_mobile_number_input);
        this.submitButton = lazyView(ViewIds.vip_verify_mobile_number_button);
        this.progressView = lazyView(ViewIds.vip_verify_mobile_number_progress_view);
    }

    private final Toolbar getToolbarView() {
        return (Toolbar) this.toolbarView.getValue();
    }

    public final MobileNumberValidatorView getMobileNumberInput() {
        return (MobileNumberValidatorView) this.mobileNumberInput.getValue();
    }

    public final Button getSubmitButton() {
        return (Button) this.submitButton.getValue();
    }

    public final ProgressBar getProgressView() {
        return (ProgressBar) this.progressView.getValue();
    }

    public static final void startActivity(Activity activity) {
        launcher.launch(activity);
    }

    /**
     * The button is disabled and hidden, and the input locked, before the request starts, so a
     * second tap cannot send a duplicate request while the first is pending.
     */
    public static final void onSubmitClicked(VipMobileNumberVerificationActivity activity, View view) {
        activity.getSubmitButton().setEnabled(false);
        activity.getSubmitButton().setVisibility(View.GONE);
        activity.getProgressView().setVisibility(View.VISIBLE);
        activity.getMobileNumberInput().setEnabled(false);
        VipManager vipManager = VipManager.INSTANCE;
        String text = activity.getMobileNumberInput().getText();
        // The number is trimmed first, so " 0821 " is sent as "0821". doFinally runs after the
        // consumer has handled success or error, and also on disposal. A success can therefore
        // start the web view before this screen finishes.
        io.reactivex.rxjava3.disposables.Disposable subscribe = vipManager.requestVipCode(StringsKt.trim((CharSequence) text).toString()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> navigateBack(activity))
                .subscribe(new VerificationResultConsumer(activity), new VerificationErrorConsumer(activity));
        activity.disposeOnDestroy(subscribe);
    }

    /**
     * Hides the soft keyboard before finishing, so it does not stay open over the screen
     * underneath.
     */
    public static final void navigateBack(VipMobileNumberVerificationActivity activity) {
        ActivityTracker.hideKeyboard(activity);
        activity.finish();
    }

    /**
     * Called on every validator callback, so the button's enabled state always mirrors the latest
     * validation result.
     */
    public static final void updateSubmitEnabled(VipMobileNumberVerificationActivity activity) {
        activity.getSubmitButton().setEnabled(activity.getMobileNumberInput().isValidatedTrue());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, as Android requires for a theme to take
        // effect on the window.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_vip_mobile_number_verification);
        setSupportActionBar(getToolbarView());
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        // setSupportActionBar above should have installed the toolbar. A missing action bar throws
        // rather than leaving the up button unconfigured.
        if (supportActionBar == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        // Initial state: no progress shown and submit disabled until the validator first reports a
        // valid number.
        getProgressView().setVisibility(View.GONE);
        getSubmitButton().setEnabled(false);
        getSubmitButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                VipMobileNumberVerificationActivity.onSubmitClicked(VipMobileNumberVerificationActivity.this, view);
            }
        });
        getMobileNumberInput().setEnabled(true);
        getMobileNumberInput().setOnInputValidatedListener(() -> updateSubmitEnabled(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen the same way navigateBack does, hiding the
        // keyboard first.
        if (item.getItemId() == android.R.id.home) {
            ActivityTracker.hideKeyboard(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
