package com.nordeto.blackpinkmusicalbum;

/**
 * The attribute arrays that the app's views read, as res/values/attrs.xml declares them.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        /**
         * Index 0 the fit-mode bits, 1 the height ratio, 2 the reference view id, 3 the width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
