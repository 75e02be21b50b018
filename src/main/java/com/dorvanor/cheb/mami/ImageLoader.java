/*
 * Looks up a drawable by id in the given Resources and sets it as the ImageView's image. An
 * unknown id makes getDrawable throw Resources.NotFoundException.
 */
package com.dorvanor.cheb.mami;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads a screen's background image. The screens clear it again in onDestroy.
 */
final class ImageLoader {
    static void loadImage(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
