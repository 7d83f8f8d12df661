/*
 * Stores a dark-mode flag in its own preferences file and maps light-theme colors to dark
 * replacements while it is set; with the flag off, every mapping returns its input.
 */
package com.meldatix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

final class NativeTheme {
    static boolean dark(Context context) {
        return context.getSharedPreferences("mk_mobile_appearance", Context.MODE_PRIVATE)
            .getBoolean("dark", false);
    }

    static void setDark(Context context, boolean value) {
        context.getSharedPreferences("mk_mobile_appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("dark", value).apply();
    }

    static void apply(Activity activity) {
        if (dark(activity)) {
            // setTheme takes effect only for views inflated after it, so this has to run before
            // the activity sets its content.
            activity.setTheme(R.style.Theme_MeldaTixHome_Dark);
        }
    }

    static int surface(Context context, int lightColor) {
        // Colors that are not fully opaque are returned unchanged.
        if (!dark(context) || Color.alpha(lightColor) != 255) {
            return lightColor;
        }
        int red = Color.red(lightColor);
        int green = Color.green(lightColor);
        int blue = Color.blue(lightColor);
        // The smallest channel acts as lightness, so a color counts as light only when all three
        // channels are high. For example, white maps to the first constant and 0xFFF5F5F5 (min
        // 245) to the second.
        int lightness = Math.min(red, Math.min(green, blue));
        if (lightness > 235) {
            return lightColor == Color.WHITE ? 0xFF1B293A : 0xFF101A27;
        }
        // A smallest channel from 196 to 235 maps to one shared mid shade.
        if (lightness > 195) return 0xFF334359;
        return lightColor;
    }

    static int ink(Context context, int lightColor) {
        if (!dark(context)) return lightColor;
        // Dark inks, with red below 65, green below 90 and blue below 120, all map to one light
        // ink.
        if (Color.red(lightColor) < 65 && Color.green(lightColor) < 90
            && Color.blue(lightColor) < 120) return 0xFFEDF3FB;
        // Near-grey mid tones whose red channel is between 66 and 184 map to one muted shade.
        if (Math.abs(Color.red(lightColor) - Color.green(lightColor)) < 40
            && Math.abs(Color.green(lightColor) - Color.blue(lightColor)) < 55
            && Color.red(lightColor) > 65 && Color.red(lightColor) < 185) {
            return 0xFFACBBCF;
        }
        return lightColor;
    }
}
