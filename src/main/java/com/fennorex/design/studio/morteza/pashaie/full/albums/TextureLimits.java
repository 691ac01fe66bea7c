package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout; 0 until then.
 */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;
}
