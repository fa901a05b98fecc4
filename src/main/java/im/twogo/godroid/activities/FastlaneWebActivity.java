/*
 * Shows a web page in an in-app WebView under a toolbar that carries a title and a circular avatar
 * icon, all taken from the intent that startActivity builds. onCreate reads the extras, loads the
 * page with a timestamp query added and shows a placeholder avatar. It also creates an image
 * loader that onStart registers and asks for the profile image; when the image arrives, it
 * replaces the placeholder. onDestroy detaches the icon, recycles both avatar bitmaps and
 * deregisters the loader.
 */
package im.twogo.godroid.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import im.twogo.godroid.R;

import app.db.ViewUtils;
import app.db.ThemeUtils;
import app.image.ImageCacheManager;
import app.image2.ImageUtils;
import app.image2.RecyclingBitmapDrawable;

import reporting.ErrorReporter;

import views.BasicImageLoader;

public class FastlaneWebActivity extends GoActivity {
    private static final String EXTRA_IMAGE_ID = "extra_image_id";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_URL = "extra_url";
    private String baseUrl;
    private String imageId;
    private String title;
    private Toolbar toolbar;
    /**
     * Kept only so onDestroy can recycle its bitmap; set each time the loader delivers an image.
     */
    private BitmapDrawable toolbarAsyncLoadedDrawable;
    private BasicImageLoader toolbarImageLoader;
    /**
     * Lazily built by getPlaceHolderThumbDrawable and reused on later calls; recycled and cleared
     * in onDestroy.
     */
    private BitmapDrawable toolbarPlaceHolderGenderlessAvatar;
    private WebView webView;

    public static void startActivity(Context context, String url, String title, String imageId) {
        Intent intent = new Intent(context, FastlaneWebActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-activity context.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IMAGE_ID, imageId);
        context.startActivity(intent);
    }

    /**
     * Returns the cached placeholder avatar, building it at action bar icon size on first use.
     * Returns null when building it runs out of memory.
     */
    public BitmapDrawable getPlaceHolderThumbDrawable() {
        BitmapDrawable bitmapDrawable = this.toolbarPlaceHolderGenderlessAvatar;
        if (bitmapDrawable != null) {
            return bitmapDrawable;
        }
        Bitmap decodedBitmap = null;
        Bitmap scaledBitmap = null;
        // If makeCircular returns null, the field stays unset and null is returned, so the next
        // call tries again.
        try {
            int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.ActionBarIconDimens);
            decodedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.genderless_avatar_thumbnail);
            scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, dimensionPixelSize, dimensionPixelSize, true);
            Bitmap effectBitmap = ImageUtils.makeCircular(scaledBitmap, 0);
            if (effectBitmap != null) {
                this.toolbarPlaceHolderGenderlessAvatar = new BitmapDrawable(getResources(), effectBitmap);
            }
            return this.toolbarPlaceHolderGenderlessAvatar;
        } catch (OutOfMemoryError e) {
            ErrorReporter.getInstance().logException(e, "FastlaneWebActivity, getPlaceHolderThumbDrawable().");
            return null;
        } finally {
            // Both intermediate bitmaps are recycled on every path, including the out-of-memory
            // one; only the circular result is kept.
            if (decodedBitmap != null) {
                decodedBitmap.recycle();
            }
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so it is in place before any views are
        // inflated.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_fastlane_web);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The icon may be null here if the placeholder could not be built for lack of memory.
        this.toolbar.setNavigationIcon(getPlaceHolderThumbDrawable());
        WebView webView = (WebView) findViewById(R.id.webview);
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // The WebResourceRequest overload exists only from API 24 (N), so older devices get the
        // String overload. Both load the clicked link in this same WebView and return true, which
        // keeps navigation inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                @SuppressLint({"NewApi"})
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
                    view.loadUrl(webResourceRequest.getUrl().toString());
                    return true;
                }
            });
        } else {
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }
        this.baseUrl = getIntent().getStringExtra(EXTRA_URL);
        this.title = getIntent().getStringExtra(EXTRA_TITLE);
        this.imageId = getIntent().getStringExtra(EXTRA_IMAGE_ID);
        getSupportActionBar().setTitle(this.title);
        // Each load gets a fresh timestamp, so the URL requested differs from earlier loads.
        this.webView.loadUrl(getNewTimestampedUrl(this.baseUrl));
        this.toolbarImageLoader = new BasicImageLoader() {
            @Override
            public void onNewImageLoaded(RecyclingBitmapDrawable imageResult) {
                // Images can arrive after the activity is torn down or before the toolbar exists,
                // so they are dropped when there is no toolbar.
                if (FastlaneWebActivity.this.toolbar == null) {
                    return;
                }
                try {
                    int dimensionPixelSize = FastlaneWebActivity.this.getResources().getDimensionPixelSize(R.dimen.ActionBarIconDimens);
                    Bitmap createScaledBitmap = Bitmap.createScaledBitmap(imageResult.getBitmap(), dimensionPixelSize, dimensionPixelSize, true);
                    Bitmap effectBitmap = ImageUtils.makeCircular(createScaledBitmap, 0);
                    // The scaled copy is not needed once the circular bitmap is made. The circular
                    // drawable is stored so onDestroy can recycle it.
                    createScaledBitmap.recycle();
                    FastlaneWebActivity.this.toolbarAsyncLoadedDrawable = new BitmapDrawable(FastlaneWebActivity.this.getResources(), effectBitmap);
                    FastlaneWebActivity.this.toolbar.setNavigationIcon(FastlaneWebActivity.this.toolbarAsyncLoadedDrawable);
                } catch (OutOfMemoryError e) {
                    ErrorReporter.getInstance().logException(e, "FastlaneWebActivity, getPlaceHolderThumbDrawable().");
                    ViewUtils.showLowMemoryDialog(FastlaneWebActivity.this);
                    System.gc();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.fastlane_web_activity_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The icon is detached first so the toolbar no longer holds a drawable whose bitmap is
        // recycled just below.
        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
        }
        BitmapDrawable bitmapDrawable = this.toolbarAsyncLoadedDrawable;
        if (bitmapDrawable != null) {
            bitmapDrawable.getBitmap().recycle();
            this.toolbarAsyncLoadedDrawable = null;
        }
        BitmapDrawable bitmapDrawable2 = this.toolbarPlaceHolderGenderlessAvatar;
        if (bitmapDrawable2 != null) {
            bitmapDrawable2.getBitmap().recycle();
            this.toolbarPlaceHolderGenderlessAvatar = null;
        }
        BasicImageLoader basicImageLoader = this.toolbarImageLoader;
        if (basicImageLoader != null) {
            basicImageLoader.deregister();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Home is consumed with no action. The open-browser item hands a freshly timestamped URL
        // to an external viewer and closes this screen. Any other item goes to the superclass.
        if (itemId != android.R.id.home) {
            if (itemId != R.id.menu_fastlane_open_browser) {
                return super.onOptionsItemSelected(menuItem);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getNewTimestampedUrl(this.baseUrl)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loader exists once onCreate has run. Registering and requesting the image here
        // happens on every start, not only the first.
        BasicImageLoader basicImageLoader = this.toolbarImageLoader;
        if (basicImageLoader != null) {
            basicImageLoader.register();
            ImageCacheManager.getInstance().setProfileImage(this.imageId, this.toolbarImageLoader, 0);
        }
    }

    private static String getNewTimestampedUrl(String baseUrl) {
        return baseUrl + "?tts=" + System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
