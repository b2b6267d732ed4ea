/*
 * Glide module applied during Glide setup: it asks decoders to prefer the 32-bit ARGB_8888 pixel
 * format and registers no components of its own.
 */
package com.lanvifen;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override // com.bumptech.glide.module.GlideModule
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override // com.bumptech.glide.module.GlideModule
    public final void registerComponents(Context context, Glide glide) {
    }
}
