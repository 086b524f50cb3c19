/*
 * Glide module that makes decoded bitmaps prefer the full ARGB_8888 format.
 */
package com.cydevia.lagudmasiv;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Registers nothing, so Glide keeps its default loaders and decoders.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
