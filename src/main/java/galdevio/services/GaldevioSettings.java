package galdevio.services;

import android.content.Context;

/**
 * System settings written with root rights.
 */
public class GaldevioSettings {
	private final Context context;

	public GaldevioSettings(Context context) {
		this.context = context;
	}
}
