/*
 * Shows one animated GIF full screen from a URL passed in the launching intent, and closes at once
 * if the URL is empty or absent. The action bar and status bar are hidden, and the screen is kept
 * on while the viewer is open. Glide loads the GIF, keeps the downloaded data in its disk cache,
 * and shows a placeholder while loading or on failure. On success the listener makes the GIF loop
 * endlessly and starts it.
 */
package im.twogo.godroid.activities;

import com.bumptech.glide.request.target.Target;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import app.db.ThemeUtils;
import app.db.ViewUtils;

public class GifViewerActivity extends GoActivity {
	
	private static final String EXTRA_GIF_URL = "gif_url";
	
	public static void viewGif(Context source, String gifUrl) {
		Intent startIntent = new Intent(source, GifViewerActivity.class);
		startIntent.putExtra(EXTRA_GIF_URL, gifUrl);
		
		source.startActivity(startIntent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		setContentView(LayoutIds.activity_gif_viewer);
		String gifUrl = getIntent().getStringExtra(EXTRA_GIF_URL);
		
		// Returning right after finish keeps Glide from being started without a URL.
		if(!ViewUtils.hasLength(gifUrl)) {
			finish();
			return;
		}
		
		ImageView gifView = (ImageView) findViewById(ViewIds.gif_view);
		// DiskCacheStrategy.DATA stores the original downloaded bytes in Glide's disk cache.
		Glide
				.with(this).asGif().load(gifUrl)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.placeholder(DrawableIds.media_placeholder)
				.error(DrawableIds.media_placeholder)
				.listener(new com.bumptech.glide.request.RequestListener<com.bumptech.glide.load.resource.gif.GifDrawable>() {
					@Override
					public boolean onLoadFailed(
							GlideException e, Object model, Target target, boolean isFirstResource) {
						// Returning false lets Glide go on to show the error drawable.
						return false;
					}
					
					@Override
					public boolean onResourceReady(com.bumptech.glide.load.resource.gif.GifDrawable resource, Object model,
							Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						// A loop count of -1 is GifDrawable's loop-forever setting; returning
						// false still lets Glide put the drawable into gifView.
						resource.setLoopCount(-1);
						resource.start();
						
						return false;
					}
				})
				.into(gifView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-applied on every resume so the viewer is full screen again after the user returns to
		// it.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
}
