package galdevio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconUtilities {

	private IconUtilities() {
	}

	/**
	 * Draws the icon into a bitmap of the platform's launcher icon size (its density's app icon
	 * dimension), scaling it to fit.
	 */
	public static Bitmap createIconBitmap(Drawable icon, Context context) {
		Resources res = context.getResources();
		int size = (int) res.getDimension(android.R.dimen.app_icon_size);
		if (size <= 0) {
			size = Math.max(1, Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		android.graphics.Rect old = new android.graphics.Rect(icon.getBounds());
		icon.setBounds(0, 0, size, size);
		icon.draw(canvas);
		icon.setBounds(old);
		canvas.setBitmap(null);
		return bitmap;
	}
}
