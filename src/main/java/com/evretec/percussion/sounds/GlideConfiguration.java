package com.evretec.percussion.sounds;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Its one working override does nothing but change a single setting on the builder it is given.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Makes customizations to the given builder.
     *
     * @param builder is the builder to customize.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer 32-bit ARGB_8888 decoding
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
