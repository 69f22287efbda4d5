package galdevio.services;

import android.content.Context;

/**
 * Activity management with root rights.
 */
public class GaldevioActivityManager {
	private final Context context;

	public GaldevioActivityManager(Context context) {
		this.context = context;
	}
}
