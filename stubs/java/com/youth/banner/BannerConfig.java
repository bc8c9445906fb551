// Stands in for com.youth.banner.BannerConfig of the banner library 1.4 (not served): the style and
// indicator-gravity values that Banner takes.
package com.youth.banner;

public class BannerConfig {
    public static final int NOT_INDICATOR = 0;
    public static final int CIRCLE_INDICATOR = 1;

    public static final int LEFT = 5;
    public static final int CENTER = 6;
    public static final int RIGHT = 7;
}
