/*
 * Sets Glide to prefer ARGB_8888 decoding and registers no extra components.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Full 32-bit colour rather than a lower-memory format.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
