package com.Telvalin;

/**
 * Resource ids that the views read by index.
 */
final class ResourceIds
{
    static final class Styleable
    {
        /**
         * Attributes of AspectRatioImageView: 0 ratio flags, 1 height ratio, 2 parent id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
