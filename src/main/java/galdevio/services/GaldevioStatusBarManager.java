package galdevio.services;

import android.content.Context;

/**
 * Status bar control with root rights.
 */
public class GaldevioStatusBarManager {
	private final Context context;

	public GaldevioStatusBarManager(Context context) {
		this.context = context;
	}
}
