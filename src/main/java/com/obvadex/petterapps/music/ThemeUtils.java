/*
 * Resolves theme attributes into theme resources and colours. resolveToolbarTheme and themeFor
 * produce a derived theme, and textColorFor, blend and resolveColor read colours from a theme
 * through colorOf, which returns black when an attribute is unset.
 */
package com.obvadex.petterapps.music;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource the attribute refers to, or 0 when it is unset.
     */
    static int resolveToolbarTheme(final Context context, final int attrId) {
        final TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference to a style stays a reference and its resource id is
        // in data. Any other type, such as an inline colour, counts as unset and gives 0.
        if (context.getTheme().resolveAttribute(attrId, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Resources.Theme themeFor(final Context context, final int themeId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means the style only overrides its own attributes;
        // force true lets it replace values that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int textColorFor(final Resources.Theme theme) {
        return colorOf(theme, android.R.attr.textColorPrimary);
    }

    /**
     * Half way between the colour and the theme's secondary text colour: a dimmer shade of it.
     */
    static int blend(final Resources.Theme theme, final int color) {
        final int other = colorOf(theme, android.R.attr.textColorSecondary);
        // Each channel is a truncating integer mean: a red of 255 blended with a red of 0 gives
        // 127.
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
                (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2,
                (Color.blue(color) + Color.blue(other)) / 2);
    }

    static int resolveColor(final Context context, final int attrId) {
        return colorOf(context.getTheme(), attrId);
    }

    private static int colorOf(final Resources.Theme theme, final int attrId) {
        final TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attrId, value, true)) {
            return Color.BLACK;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute points at a colour state list resource, and its default colour
        // is used.
        return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
    }
}
