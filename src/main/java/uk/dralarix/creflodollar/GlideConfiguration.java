/*
 * Configures Glide to decode images in ARGB_8888 where it can, keeping full colour and alpha at
 * four bytes per pixel, and registers no extra components.
 */
package uk.dralarix.creflodollar;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Glide's own components are enough; nothing is added.
    }
}
