/*
 * Wraps one Google Mobile Ads banner, either an AdView or an AdManagerAdView, chosen by the
 * provider given at construction. configureBannerAdAndRequest sizes that banner from the
 * activity's screen width, sets the unit id, and builds a request with custom targeting pairs. It
 * then attaches the caller's listener and starts loading. getView hands out the live banner so a
 * parent can add it to its layout, and pause, resume and destroy forward to whichever banner
 * exists.
 */
package views;

import app.contacts.AdManager.AdProvider;

import androidx.core.util.Pair;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.List;

public class GoBannerAdView{

    private static final String LOG_TAG = "GoBannerAdView";
    private final AdProvider adViewType;
    private final AdView admobAdView;
    private final AdManagerAdView publisherAdView;

    /////////////////////////////////////////////////////////////
    // Generic methods
    public GoBannerAdView(Context context, AdProvider adViewType){
        this.adViewType = adViewType;

        // ADMOB builds an AdView and PUBLISHER an AdManagerAdView; any other value, including
        // null, throws. After construction exactly one of the two fields is non-null, and it
        // matches adViewType, which every later branch relies on.
        if(adViewType == AdProvider.ADMOB){
            admobAdView = new AdView(context);
            publisherAdView = null;
        }else if(adViewType == AdProvider.PUBLISHER){
            publisherAdView = new AdManagerAdView(context);
            admobAdView = null;
        }else{
            throw new RuntimeException("Must provide a valid AdViewType!");
        }
    }

    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Dividing pixels by density gives the width in dp, truncated by the cast; for example
        // 1080 px at density 2.75 gives 392.7, so 392 dp is passed. The SDK then picks an anchored
        // adaptive banner height for the current orientation.
        int adWidth = (int) (widthPixels / density);

        // Get the proper banner ad-size (based on width)
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }


    /**
     * For this method to work correctly, adViewType must be initially set for this class.
     */
    @SuppressLint("VisibleForTests")
    public void configureBannerAdAndRequest(String adUnitCode, List<Pair> targetingKeyValues,
                                            AdListener listener, Activity activity) throws IllegalStateException{

        if(adViewType == AdProvider.ADMOB){
            admobAdView.setAdSize(getAdSize(activity));
            admobAdView.setAdUnitId(adUnitCode);

            // Construct a request
            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            // A null list means no custom targeting is added. Each pair's first and second are
            // cast to String, so a pair holding other types throws ClassCastException before any
            // load starts.
            if(targetingKeyValues != null) {
                for (Pair pair2 : targetingKeyValues) {
                    builder.addCustomTargeting((String) pair2.first, (String) pair2.second);
                }
            }
            // The request is built with the Ad Manager builder, whose request type is a subclass
            // of AdRequest, so the plain AdView accepts it.
            AdRequest build = builder.build();

            build.isTestDevice(activity);
            // The listener is attached before loadAd so that the load result callbacks reach it.
            admobAdView.setAdListener(listener);

            // ask AdView to do a request
            admobAdView.loadAd(build);
        }else if(adViewType == AdProvider.PUBLISHER){
            publisherAdView.setAdSize(getAdSize(activity));
            publisherAdView.setAdUnitId(adUnitCode);

            // Construct a request
            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            if(targetingKeyValues != null) {
                for (Pair pair2 : targetingKeyValues) {
                    builder.addCustomTargeting((String)pair2.first, (String)pair2.second);
                }
            }
            AdManagerAdRequest build = builder.build();

            build.isTestDevice(activity);
            publisherAdView.setAdListener(listener);

            // ask AdView to do a request
            publisherAdView.loadAd(build);
        }
    }

    public void destroy() {
        if(admobAdView != null){
            admobAdView.destroy();
        }

        if(publisherAdView != null){
            publisherAdView.destroy();
        }
    }

    public AdProvider getAdViewType(){
        return adViewType;
    }

    public View getView(){
        if(adViewType == AdProvider.ADMOB){
            return admobAdView;
        }

        if(adViewType == AdProvider.PUBLISHER){
            return publisherAdView;
        }

        // This is reached only if adViewType matches neither provider, which the constructor
        // already rejects.
        return null;
    }

    public void pause() {
        if(admobAdView != null){
            admobAdView.pause();
        }

        if(publisherAdView != null){
            publisherAdView.pause();
        }
    }

    public void resume() {
        if(admobAdView != null){
            admobAdView.resume();
        }

        if(publisherAdView != null){
            publisherAdView.resume();
        }
    }
}
