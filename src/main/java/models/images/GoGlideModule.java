package models.images;

import B2.b_2;

import android.app.ActivityManager;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

import p2.f_2;
import p2.g_2;
import p2.i_2;

public class GoGlideModule implements b_2 {
	
	@Override
	public void a(Context context, GlideBuilder builder) {
		// The "activity" service is the ActivityManager, so this cast holds.
		boolean lowMemory = ((ActivityManager) context.getSystemService("activity"))
			.isLowRamDevice();
		// Low-RAM devices use factors of 0.5 instead of 1.
		i_2 creator = new i_2.a_2(context)
			.c(lowMemory ? 0.5f: 1f)
			.b(lowMemory ? 0.5f: 1f)
			.a();
		builder.c(new g_2(creator.d()));
		// 50 MiB
		builder.b(new f_2(context, 52428800L));
	}
	
	@Override
	public void b(Context context, Glide glide, Registry registry) {}
}
