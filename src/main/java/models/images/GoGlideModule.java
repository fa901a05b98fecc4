/*
 * Tunes Glide's caches when Glide starts. The memory cache is sized from half the default screen
 * count on low-RAM devices and from one screen otherwise, and the disk cache is in internal
 * storage.
 */
package models.images;

import com.bumptech.glide.module.GlideModule;

import android.app.ActivityManager;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

public class GoGlideModule implements GlideModule {
	
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// "activity" is the ActivityManager service name.
		boolean lowMemory = ((ActivityManager) context.getSystemService("activity"))
			.isLowRamDevice();
		MemorySizeCalculator creator = new MemorySizeCalculator.Builder(context)
			.setMemoryCacheScreens(lowMemory ? 0.5f: 1f)
			.setBitmapPoolScreens(lowMemory ? 0.5f: 1f)
			.build();
		builder.setMemoryCache(new LruResourceCache(creator.getMemoryCacheSize()));
		// 50 MiB
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 52428800L));
	}
	
	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {}
}
