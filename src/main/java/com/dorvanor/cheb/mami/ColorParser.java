package com.dorvanor.cheb.mami;

import android.graphics.Color;

/**
 * Parses "#RRGGBB", "#AARRGGBB" and the colour names Color knows. A string it cannot parse throws
 * IllegalArgumentException; the callers then keep the layout's colour.
 */
final class ColorParser {
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
