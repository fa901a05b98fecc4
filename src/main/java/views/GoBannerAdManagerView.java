package views;

import app.contacts.AdManager.AdProvider;
import app.contacts.AdsInitializer;

import androidx.core.util.Pair;

import app.resources.AttrIds;
import app.resources.StringResources;
import app.resources.StyleIds;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import reporting.ErrorReporter;

import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.List;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.ThemeUtils;
import app.db.TimeFormatter;

/**
 * A GoBannerAdManagerView shows a banner ad. It properly handles creation/destroy for the AdView
 * as well as cycling that view at a specific frequency.
 */
public class GoBannerAdManagerView extends LinearLayout{

    private static final String LOG_TAG = "GoBannerAdManagerView";

    /**
     * Bound to the main looper so cycle tasks run on the UI thread, where children are added and
     * removed. Every removeCallbacksAndMessages(null) on it drops all pending cycles at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only in onDestroy and never reset. The listener callbacks check it, so an ad event
     * arriving after destroy changes nothing.
     */
    private boolean thisViewDestroyed = false;
    /**
     * True from showBannerAdd until removeBannerAdd. While true, later showBannerAdd calls are
     * ignored.
     */
    private boolean isConfiguredForAds = false;
    /**
     * While set, a cycle that fires still tears the ad down but does not reload or reschedule, so
     * onResume has to restart cycling.
     */
    private boolean pauseAdCycling = false;

    /**
     * onResume reads these two flags to choose between loading immediately and only rescheduling.
     */
    private boolean isAdCurrentlyDisplaying = false;
    private boolean isCyclingTaskQueued = false;
    /**
     * Null means not configured. scheduleCycleTask then clears the handler instead of posting.
     */
    private CycleAdRunnable cycleAdTask;

    // The following are used in a deferred fashion--i.e. they are set when showBannerAdd() is called
    private int adSlotId;
    private String adUnitCode;
    private List<Pair> targetingKeyValues;
    private long adDurationMillis;
    private AdProvider adViewType;
    private GoBannerAdView adView;
    /**
     * Only adExplainerTextPositionedTop is initialised to true; the two layout flags start false.
     * The flags mirror the children, and every child index below is derived from them.
     */
    private boolean adViewAddedToLayout, explainerTextAddedToLayout, adExplainerTextPositionedTop = true;


    public GoBannerAdManagerView(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Vertical, so child index 0 is the top row.
        setOrientation(VERTICAL);
    }

    /**
     * Index 0 puts the text above the ad, and 1 puts it below an ad already at 0. The themed
     * background set here is cleared with 0 when the ad is shown without text. A 7.34 dp margin at
     * density 2.0 becomes 14 px after truncating 14.68.
     */
    private void addExplainerTextAtIndex(int index){
        setBackgroundResource(ThemeUtils.resolveAttrData(getContext(), AttrIds.contactGroupBackgroundStyle, false));
        final int padding = (int) ViewUtils.dipToPixels(getResources(), 7.34f);
        final MarginLayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        TextView explainerTextView = new TextView(getContext());
        explainerTextView.setLayoutParams(layoutParams);
        explainerTextView.setText(formatClickableLink());
        CompatUtils.setTextAppearanceCompat(explainerTextView, getContext(), StyleIds.TextAppearance_AdExplainerText);
        explainerTextView.setLinkTextColor(ThemeUtils.resolveAttr(getContext(), AttrIds.colorAccent));
        addView(explainerTextView, index);
        explainerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        explainerTextView.setClickable(true);
        // Without a link movement method the ClickableSpan never receives the click.
        explainerTextView.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Full width, wrapped height and zero margins, so the ad sits flush in the container.
     */
    private void addViewAtIndex(View v, int index){
        final MarginLayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        v.setLayoutParams(layoutParams);
        addView(v, index);
    }

    /**
     * Resets both layout flags so the next onAdLoaded takes the empty-layout branch. It can be
     * called repeatedly: once adView is null, only the hide and clear steps repeat.
     */
    private void destroyAndRemoveChildBannerAdView(){
        setVisibility(GONE);
        removeAllViews();
        adViewAddedToLayout = false;
        explainerTextAddedToLayout = false;

        if(adView != null){
            adView.destroy();
            adView = null;
        }

        isAdCurrentlyDisplaying = false;
    }

    /**
     * The string resource must contain the literal "Click here"; only that range is made
     * clickable. The click drops the banner entirely, and the cast requires this view's context to
     * be an Activity.
     */
    private CharSequence formatClickableLink(){
        final String expFormat = getContext().getString(StringResources.banner_ad_explainer_text);

        final String linkStr = "Click here";
        final int linkStartIndex = expFormat.indexOf(linkStr);

        SpannableStringBuilder linkText = new SpannableStringBuilder(expFormat);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                removeBannerAdd();
                AdsInitializer.getInstance().onAdExplainerShown((Activity)getContext());
            }
        };

        linkText.setSpan(span, linkStartIndex, linkStartIndex+linkStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return linkText;
    }

    /**
     * Removing before posting keeps at most one cycle pending, so a new delay replaces the old
     * one.
     */
    private void scheduleCycleTask(long delay){
        if(cycleAdTask != null) {
            isCyclingTaskQueued = true;
            handler.removeCallbacks(cycleAdTask);
            handler.postDelayed(cycleAdTask, delay);
        }else{
            isCyclingTaskQueued = false;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Teardown comes before the configuration and pause checks. A cycle that fires while paused or
     * after removal therefore still clears the old ad. Each call that passes the checks builds a
     * fresh GoBannerAdView.
     */
    private void showBannerAddInternal(final Activity activity){
        if(thisViewDestroyed){
            return;
        }

        destroyAndRemoveChildBannerAdView();

        if(!isConfiguredForAds || pauseAdCycling) {
            return;
        }

        if(AdsInitializer.getInstance().shouldRefresh(adSlotId)){
            // Refresh at midnight
            scheduleCycleTask(TimeFormatter.millisUntilMidnight() + 1000);
            return;
        }

        if(!AdsInitializer.getInstance().shouldShowAd(adSlotId)){
            // The slot is rechecked after one ad duration even though nothing is shown.
            scheduleCycleTask(adDurationMillis);
            // Log the special reason code for an ad that is not shown
            AdsInitializer.getInstance().onSlotChanged(adSlotId, adUnitCode, -2);
            return;
        }

        // Callbacks can arrive after onDestroy, so each one checks the destroyed flag first.
        final AdListener adListener = new AdListener() {

            @Override
            public void onAdLoaded() {
                if(callIsThisViewDestroyed(GoBannerAdManagerView.this)){
                    return;
                }
                if(callGetAdView(GoBannerAdManagerView.this) != null){
                    final boolean shouldShowExplainer = AdsInitializer.getInstance().shouldShowExplainer();

                    // The insertion order keeps the explainer at index 0 when positioned on top
                    // and at index 1 otherwise, which is what onResume assumes when removing it.
                    if(callIsAdViewAddedToLayout(GoBannerAdManagerView.this)){
                        // adView is already in the layout, only the explainer text may still be missing
                        if(!callIsExplainerTextAddedToLayout(GoBannerAdManagerView.this) && shouldShowExplainer){
                            if(callGetAdExplainerTextPositionedTop(GoBannerAdManagerView.this)){
                                // at this point adview was already added, we add explainer text at top
                                callAddExplainerTextAtIndex(GoBannerAdManagerView.this, 0);
                            }else{
                                // add explainer text at bottom
                                callAddExplainerTextAtIndex(GoBannerAdManagerView.this, 1);
                            }

                            // denote that explainer text was added to layout
                            callSetExplainerTextAddedToLayout(GoBannerAdManagerView.this, true);
                        }
                    }else{
                        if(!callIsExplainerTextAddedToLayout(GoBannerAdManagerView.this) && shouldShowExplainer){
                            // we add explainer text first, at index zero, in a layout where no adview or
                            // explainer text was added yet
                            callAddExplainerTextAtIndex(GoBannerAdManagerView.this, 0);

                            // denote that explainer text was added to layout
                            callSetExplainerTextAddedToLayout(GoBannerAdManagerView.this, true);

                            // adview should always be inserted next
                            if(callGetAdExplainerTextPositionedTop(GoBannerAdManagerView.this)){
                                // adding adview next to preserve the order of explainer text on top
                                callAddViewAtIndex(GoBannerAdManagerView.this, callGetAdView(GoBannerAdManagerView.this).getView(), 1);
                            }else{
                                // adding adview above the explainer text
                                callAddViewAtIndex(GoBannerAdManagerView.this, callGetAdView(GoBannerAdManagerView.this).getView(), 0);
                            }

                            callSetAdViewAddedToLayout(GoBannerAdManagerView.this, true);

                        }else{
                            // no explainer text, we just add the adview and clear the background
                            callAddViewAtIndex(GoBannerAdManagerView.this, callGetAdView(GoBannerAdManagerView.this).getView(), 0);
                            callSetAdViewAddedToLayout(GoBannerAdManagerView.this, true);
                            GoBannerAdManagerView.this.setBackgroundResource(0);
                        }
                    }

                    // the ad is now displayed
                    callSetIsAdCurrentlyDisplaying(GoBannerAdManagerView.this, true);
                    // Reverses the GONE set during teardown.
                    GoBannerAdManagerView.this.setVisibility(VISIBLE);

                    // Log an impression (each time an ad is loaded)
                    AdsInitializer.getInstance().recordImpression(callGetAdSlotId(GoBannerAdManagerView.this));

                    // On a successful load -1 is passed. -2 is passed when no ad is shown, and a
                    // failure passes the load error's code.
                    AdsInitializer.getInstance().onSlotChanged(callGetAdSlotId(GoBannerAdManagerView.this),
                            callGetAdUnitCode(GoBannerAdManagerView.this), -1);

                    // schedule the next ad cycle
                    callScheduleCycleTask(GoBannerAdManagerView.this, callGetAdDurationMillis(GoBannerAdManagerView.this));
                }else{
                    // this should never be reached, report it
                    try {
                        // Throwing and catching gives the reporter an exception with a stack trace
                        // from this point. Nothing propagates.
                        throw new Exception("onAdLoaded() called, but adView is null!");
                    } catch (Exception e) {
                        ErrorReporter.getInstance().logError(e);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                if(callIsThisViewDestroyed(GoBannerAdManagerView.this)){
                    return;
                }

                AdsInitializer.getInstance().onSlotChanged(callGetAdSlotId(GoBannerAdManagerView.this),
                        callGetAdUnitCode(GoBannerAdManagerView.this), errorCode.getCode());
                // The emptied container is hidden and the slot retried after the same duration.
                callDestroyAndRemoveChildBannerAdView(GoBannerAdManagerView.this);
                callScheduleCycleTask(GoBannerAdManagerView.this, callGetAdDurationMillis(GoBannerAdManagerView.this));
            }

            @Override
            public void onAdOpened() {
                if(callIsThisViewDestroyed(GoBannerAdManagerView.this)){
                    return;
                }

                AdsInitializer.getInstance().notifySlotEvent(callGetAdSlotId(GoBannerAdManagerView.this));
            }

        };

        // Assigned before the request so onAdLoaded can find it through callGetAdView.
        adView = new GoBannerAdView(getContext(), adViewType);

        try {
            adView.configureBannerAdAndRequest(adUnitCode, targetingKeyValues, adListener, activity);
        }catch(IllegalStateException e){
            destroyAndRemoveChildBannerAdView();

            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
            switch (resultCode) {
                // Play services is available
                case 0:
                    ErrorReporter.getInstance().logMessage("Play Services Available? - " + resultCode + " - " + "SUCCESS");
                    break;

                // Google Play services is missing on this device.
                case 1:
                    ErrorReporter.getInstance().logMessage("Play Services Available? - " + resultCode + " - " + "SERVICE_MISSING");
                    break;

                // The installed version of Google Play services is out of date.
                case 2:
                    ErrorReporter.getInstance().logMessage("Play Services Available? - " + resultCode + " - " + "SERVICE_VERSION_UPDATE_REQUIRED");
                    break;

                // The installed version of Google Play services has been disabled on this device.
                case 3:
                    ErrorReporter.getInstance().logMessage("Play Services Available? - " + resultCode + " - " + "SERVICE_DISABLED");
                    break;

                // Google Play services is invalid. This can happen if a version of Google Play services
                // is found that is signed with a incorrect certificate, or has a different package name,
                // than expected.
                case 9:
                    ErrorReporter.getInstance().logMessage("Play Services Available? - " + resultCode + " - " + "SERVICE_INVALID");
                    break;

                // A transient error which should be resolved after installing a new update of Google Play services.
                case 18:
                    ErrorReporter.getInstance().logMessage("Play Services Available? - " + resultCode + " - " + "SERVICE_UPDATING");
                    break;
            }

            ErrorReporter.getInstance().logError(e);
        }catch(NullPointerException e){
            destroyAndRemoveChildBannerAdView();
            ErrorReporter.getInstance().logError(e);
        }
    }

    public boolean isBannerAdViewConfigured(){
        return isConfiguredForAds;
    }

    /**
     * Should be called from the hosting activity's onDestroy()
     */
    public void onDestroy(){
        // The adView is destroyed but stays referenced and in the layout. Later callbacks are
        // ignored through the flag.
        thisViewDestroyed = true;
        isCyclingTaskQueued = false;
        handler.removeCallbacksAndMessages(null);

        if(adView != null){
            adView.destroy();
        }
    }

    /**
     * Should be called from the hosting activity's onPause()
     */
    public void onPause(){
        // Any pending cycle still fires during pause and removes the ad without reloading.
        pauseAdCycling = true;

        if(adView != null){
            adView.pause();
        }
    }

    /**
     * Should be called from the hosting activity's onResume()
     */
    public void onResume(Activity activity){
        pauseAdCycling = false;

        if(adView != null){
            adView.resume();
        }

        // If no cycle is pending, cycling restarts. With an ad on screen it waits a full duration;
        // with no ad it loads at once.
        if(isConfiguredForAds && cycleAdTask != null && !isCyclingTaskQueued){
            if(!isAdCurrentlyDisplaying){
                showBannerAddInternal(activity);
            }else{
                scheduleCycleTask(adDurationMillis);
            }
        }

        final boolean shouldShowExplainer = AdsInitializer.getInstance().shouldShowExplainer();

        // The removal index assumes the position setting has not changed since the text was added.
        if(explainerTextAddedToLayout && !shouldShowExplainer){
            // Explainer text was added, but we ** shouldn't ** show it anymore
            // so remove it. This will only be fired once
            if(adExplainerTextPositionedTop){
                removeViewAt(0);
            }else{
                removeViewAt(1);
            }

            explainerTextAddedToLayout = false;
            setBackgroundResource(0);
        }
    }

    /**
     * Removes banner add completely. You need to re-call showBannerAdd() again
     * with all the needed arguments to re-enable this GoBannerAdManagerView
     */
    public void removeBannerAdd(){
        // Clearing the task stops scheduleCycleTask from reposting. Clearing the configured flag
        // lets showBannerAdd be accepted again.
        isCyclingTaskQueued = false;
        handler.removeCallbacksAndMessages(null);

        cycleAdTask = null;
        isConfiguredForAds = false;

        destroyAndRemoveChildBannerAdView();
    }

    /**
     * Instructs this GoBannerAdManagerView if explainer text will be
     * placed on top or at the bottom of the banner ad.
     * @param bool determines if explainer text is positioned at the top or not
     */
    public void setExplainerTextPositionedAtTop(boolean bool) {
        // Takes effect at the next insertion. Set it before the explainer is added, because
        // onResume computes the removal index from the current value.
        this.adExplainerTextPositionedTop = bool;
    }

    /**
     * Configures this view for ads and starts showing banner ads. Ignored while already configured.
     */
    public void showBannerAdd(int adSlotId,
                              String adUnitCode,
                              List<Pair> targetingKeyValues,
                              long adDurationMillis,
                              AdProvider adViewType,
                              Activity activity){

        // Arguments of a repeated call are dropped, not merged, until removeBannerAdd runs.
        if(isConfiguredForAds){
            // already showing an ad, ignore
            return;
        }

        isConfiguredForAds = true;
        this.adSlotId = adSlotId;
        this.adUnitCode = adUnitCode;
        this.targetingKeyValues = targetingKeyValues;
        this.adDurationMillis = adDurationMillis;
        this.adViewType = adViewType;
        // The runnable holds the activity weakly. Once it is collected, cycles stop loading ads.
        cycleAdTask = new CycleAdRunnable(activity);
        showBannerAddInternal(activity);
    }

    public final class CycleAdRunnable implements Runnable{
        private final WeakReference<Activity> activityWeakReference;

        public CycleAdRunnable(Activity activity){
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            // Cleared before loading so onResume sees no pending cycle. If the activity is gone,
            // nothing reloads and nothing is rescheduled.
            callSetIsCyclingTaskQueued(GoBannerAdManagerView.this, false);
            Activity a = activityWeakReference.get();
            if(a != null){
                callShowBannerAddInternal(GoBannerAdManagerView.this, a);
            }
        }
    }

    /**
     * Static wrappers used by the inner classes to reach this view's private state
     */
    public static long callGetAdDurationMillis(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.adDurationMillis;
    }

    public static boolean callIsThisViewDestroyed(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.thisViewDestroyed;
    }

    public static int callGetAdSlotId(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.adSlotId;
    }

    public static String callGetAdUnitCode(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.adUnitCode;
    }

    public static void callDestroyAndRemoveChildBannerAdView(GoBannerAdManagerView goBannerAdManagerView){
        goBannerAdManagerView.destroyAndRemoveChildBannerAdView();
    }

    public static GoBannerAdView callGetAdView(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.adView;
    }

    public static boolean callIsAdViewAddedToLayout(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.adViewAddedToLayout;
    }

    public static boolean callIsExplainerTextAddedToLayout(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.explainerTextAddedToLayout;
    }

    public static void callSetAdViewAddedToLayout(GoBannerAdManagerView goBannerAdManagerView, boolean adViewAddedToLayout){
        goBannerAdManagerView.adViewAddedToLayout = adViewAddedToLayout;
    }

    public static void callSetExplainerTextAddedToLayout(GoBannerAdManagerView goBannerAdManagerView, boolean explainerTextAddedToLayout){
        goBannerAdManagerView.explainerTextAddedToLayout = explainerTextAddedToLayout;
    }

    public static void callAddExplainerTextAtIndex(GoBannerAdManagerView goBannerAdManagerView, int index){
        goBannerAdManagerView.addExplainerTextAtIndex(index);
    }

    public static boolean callGetAdExplainerTextPositionedTop(GoBannerAdManagerView goBannerAdManagerView){
        return goBannerAdManagerView.adExplainerTextPositionedTop;
    }

    public static void callSetIsAdCurrentlyDisplaying(GoBannerAdManagerView goBannerAdManagerView, boolean isAdCurrentlyDisplaying){
        goBannerAdManagerView.isAdCurrentlyDisplaying = isAdCurrentlyDisplaying;
    }

    public static void callAddViewAtIndex(GoBannerAdManagerView goBannerAdManagerView, View view, int index){
        goBannerAdManagerView.addViewAtIndex(view, index);
    }

    public static void callSetIsCyclingTaskQueued(GoBannerAdManagerView goBannerAdManagerView,
                                               boolean isCyclingTaskQueued){
        goBannerAdManagerView.isCyclingTaskQueued = isCyclingTaskQueued;
    }

    public static void callShowBannerAddInternal(GoBannerAdManagerView goBannerAdManagerView, Activity a){
        goBannerAdManagerView.showBannerAddInternal(a);
    }

    public static void callScheduleCycleTask(GoBannerAdManagerView goBannerAdManagerView, long adDurationMillis){
        goBannerAdManagerView.scheduleCycleTask(adDurationMillis);
    }


}
