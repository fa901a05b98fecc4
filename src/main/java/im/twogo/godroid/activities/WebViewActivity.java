/*
 * Shows a URL in a WebView with JavaScript enabled, an up-enabled toolbar whose title follows the
 * page, and a progress bar. startActivity sets FLAG_ACTIVITY_NEW_TASK so it can be called from a
 * context that is not an activity, and onCreate requires the URL extra to be non-null. Every link
 * loads inside the same WebView, except that a URL containing "/webview/finish" closes the
 * activity instead.
 */
package im.twogo.godroid.activities;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import app.db.ThemeUtils;

public class WebViewActivity extends GoActivity {

    private static final String EXTRA_URL = "extra_url";
    private WebView webView;
    private ProgressBar progressBar;

    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_webview);

        Toolbar toolbar = findViewById(ViewIds.tool_bar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        webView = findViewById(ViewIds.webview);
        progressBar = findViewById(ViewIds.progress_bar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The URL is shown as the title while the page loads, then replaced with the page
                // title once loading finishes.
                Objects.requireNonNull(getSupportActionBar()).setTitle(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String title = webView.getTitle();
                Objects.requireNonNull(getSupportActionBar()).setTitle(title);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matched as a substring anywhere in the URL, so any host or query containing this
                // path also closes the activity.
                if (url.contains("/webview/finish")) {
                    WebViewActivity.this.finish();
                    return true;
                }

                // Loading the URL here and returning true keeps navigation inside this WebView
                // rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Progress runs from 0 to 100; the bar is hidden at both ends and shown in
                // between, so a value of 40 shows it at 40.
                if (progress != 100 && progress != 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing extra throws NullPointerException here, after the views and clients are
        // already set up.
        Objects.requireNonNull(url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
