package com.evretec.percussion.sounds;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Its one override does nothing but change a single setting on the builder it is given.
 */
public class GlideConfiguration implements a {
    /**
     * Makes customizations to the given builder.
     *
     * @param builder is the builder to customize.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB_8888 decoding
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
