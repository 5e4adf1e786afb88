/*
 * Keeps the app's colors in static int fields that other code reads directly; applyTheme
 * overwrites all twelve from the dark or the light palette. The values are plain ints, so a switch
 * affects only colors read after applyTheme returns; anything already styled keeps its old color.
 * The static block fills the light palette the first time the class is used, so no field is read
 * as 0 before that.
 */
package unnamed;

import android.graphics.Color;

// Global theme colors, switched between the light and dark palette.
public abstract class ThemeColors {
    public static int primaryTextColor;

    public static int secondaryTextColor;

    public static int primaryColor;

    public static int accentColor;

    public static int surfaceColor;
    public static int onPrimaryColor;
    public static int surfaceBorderColor;
    public static int surfaceTintColor;

    public static int infoColor;

    public static int successColor;

    public static int warningColor;

    public static int errorColor;

    // Light palette by default.
    static {
        applyTheme(false);
    }

    /**
     * Each branch assigns all twelve fields, so the result never mixes palettes. Example: dark
     * text is Color.rgb(238, 244, 255), an opaque near-white, over the dark surface rgb(14, 21,
     * 35).
     */
    public static void applyTheme(boolean isDark) {
        if (isDark) {
            primaryTextColor = Color.rgb(238, 244, 255);
            secondaryTextColor = Color.rgb(166, 181, 207);

            primaryColor = Color.rgb(112, 177, 255);
            accentColor = Color.rgb(59, 130, 246);
            Color.rgb(56, 189, 248);

            surfaceColor = Color.rgb(14, 21, 35);
            // In the dark palette the on-primary color is dark, the light palette's primary text
            // color, because the dark primary is a light blue.
            onPrimaryColor = Color.rgb(23, 32, 51);
            surfaceBorderColor = Color.rgb(52, 67, 92);
            surfaceTintColor = Color.rgb(27, 54, 88);
            infoColor = Color.rgb(27, 63, 79);

            successColor = Color.rgb(91, 211, 153);
            Color.rgb(21, 65, 50);
            warningColor = Color.rgb(255, 190, 92);
            Color.rgb(75, 49, 17);
            errorColor = Color.rgb(255, 130, 122);
            Color.rgb(82, 34, 34);
        } else {
            primaryTextColor = Color.rgb(23, 32, 51);
            secondaryTextColor = Color.rgb(82, 97, 122);

            // Light text and accents are dark shades, so they stay readable on the near-white
            // surface rgb(247, 249, 252).
            primaryColor = Color.rgb(7, 90, 184);
            accentColor = Color.rgb(37, 99, 235);
            Color.rgb(56, 189, 248);

            surfaceColor = Color.rgb(247, 249, 252);
            onPrimaryColor = Color.rgb(255, 255, 255);
            surfaceBorderColor = Color.rgb(220, 229, 240);
            surfaceTintColor = Color.rgb(234, 242, 255);
            infoColor = Color.rgb(233, 248, 254);

            successColor = Color.rgb(23, 107, 71);
            Color.rgb(234, 247, 241);
            warningColor = Color.rgb(138, 74, 0);
            Color.rgb(255, 243, 227);
            errorColor = Color.rgb(180, 35, 24);
            Color.rgb(254, 236, 235);
        }
    }
}
