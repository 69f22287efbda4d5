package galdevio.services;

import android.content.Context;

/**
 * Package management with root rights.
 */
public class GaldevioPackageManager {
	private final Context context;

	public GaldevioPackageManager(Context context) {
		this.context = context;
	}
}
