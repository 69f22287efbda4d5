package com.lenovo.leos.cloud.sync.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.InputStream;

/**
 * Scales pictures for icons and thumbnails.
 */
public final class ScalingUtilities {

    /** Size of the app icons in the lists, in pixels. */
    private static final int ICON_SIZE = 72;

    public enum ScalingLogic {
        /** The whole picture is kept: it is scaled to fit inside the target, centred. */
        FIT
    }

    private ScalingUtilities() {
    }

    /**
     * @return the picture scaled into an icon-sized square, or null when it can't be decoded
     */
    public static Bitmap createIconScaledBitmap(InputStream in, ScalingLogic logic) {
        return scale(BitmapFactory.decodeStream(in), logic, ICON_SIZE, ICON_SIZE);
    }

    /**
     * @return a dstWidth x dstHeight picture, or null when the data can't be decoded
     */
    public static Bitmap createSquareScaledThumbnail(byte[] data, ScalingLogic logic, int dstWidth, int dstHeight) {
        return scale(BitmapFactory.decodeByteArray(data, 0, data.length), logic, dstWidth, dstHeight);
    }

    private static Bitmap scale(Bitmap src, ScalingLogic logic, int dstWidth, int dstHeight) {
        if (src == null) {
            return null;
        }
        float ratio = Math.min((float) dstWidth / src.getWidth(), (float) dstHeight / src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * ratio));
        int h = Math.max(1, Math.round(src.getHeight() * ratio));
        int left = (dstWidth - w) / 2;
        int top = (dstHeight - h) / 2;
        Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dst).drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        src.recycle();
        return dst;
    }
}
