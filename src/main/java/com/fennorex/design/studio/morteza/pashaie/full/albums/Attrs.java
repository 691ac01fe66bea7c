package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * The styleables the custom views read; index 0 of each is the attribute they use.
 */
final class Attrs {
    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = {R.attr.insetForeground};
        static final int[] SlidingPanel = {R.attr.animationDuration};
        static final int[] TintableImageView = {R.attr.tint};
    }
}
