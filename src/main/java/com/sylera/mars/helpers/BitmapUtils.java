/*
 * Shrinks a bitmap so that its longer side equals a size limit, optionally rotating it in the same
 * pass.
 */
package com.sylera.mars.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * Delegates with a rotation of 0 degrees.
     */
    public static Bitmap scaleBitmap(Bitmap image, int maxSize) {

        return scaleAndRotate(image, maxSize, 0);
    }

    public static Bitmap scaleAndRotate(Bitmap image, int maxSize, int rotate) {
        // Runs when either side reaches maxSize; the scale is maxSize divided by the longer side,
        // so 4000×3000 with maxSize 1000 gives 0.25 and a 1000×750 result. Smaller images come
        // back unchanged and unrotated.
        if (maxSize <= image.getWidth() || maxSize <= image.getHeight()) {
            float scale = maxSize
                    / (float) (image.getHeight() > image.getWidth() ? image
                    .getHeight() : image.getWidth());

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotate);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                    image.getHeight(), matrix, false);

            // Asks the runtime to collect garbage after a new full-size bitmap has been allocated.
            System.gc();
        }
        return image;
    }

}
