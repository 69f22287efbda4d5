/*
 * Keeps a name-keyed registry of service objects that are built lazily and handed out by name. A
 * static initializer registers five fetchers when the class loads. getSystemService looks up the
 * fetcher and asks it for the service with this instance's context. The typed getters cast that
 * result, and hasRootPermission delegates to the shell controller. Unknown names yield null.
 */
package galdevio.app;

import android.content.Context;

import java.util.HashMap;

import galdevio.root.ShellTerminalController;
import galdevio.services.GaldevioActivityManager;
import galdevio.services.GaldevioPackageManager;
import galdevio.services.GaldevioSettings;
import galdevio.services.GaldevioStatusBarManager;

public class GaldevioContextImpl implements GaldevioContext {
	private Context mContext;
	
	/**
	 * Keys here must match the names used by the typed getters below; a key renamed in one place
	 * leaves the other returning null.
	 */
	private static final HashMap<String, GaldevioServiceFetcher> GALDEVIO_SERVICE_MAP = new HashMap<String, GaldevioServiceFetcher>();
	
	/**
	 * Each fetcher builds its service on the first request and returns that same object
	 * afterwards. Because fetchers are static, every GaldevioContextImpl shares the instance built
	 * with whichever context asked first.
	 */
	static abstract class GaldevioServiceFetcher {
		private Object mService = null;
		
		public Object getGaldevioService(Context context) {
			// If createGaldevioService returns null, creation is attempted again on the next
			// request.
			if(mService == null) {
				mService = createGaldevioService(context);
			}
			return mService;
		}
		
		public abstract Object createGaldevioService(Context context);
	}
	
	private static void registerGaldevioService(String name, GaldevioServiceFetcher fetcher) {
		// Registering a name twice replaces the earlier fetcher.
		GALDEVIO_SERVICE_MAP.put(name, fetcher);
	}
	
	static {
		// These registrations run once at class load, before any instance exists, so constructors
		// need not register anything.
		registerGaldevioService("galdevio_settings", new GaldevioServiceFetcher() {

			@Override
			public Object createGaldevioService(Context context) {
				return new GaldevioSettings(context);
			}

		});
		
		registerGaldevioService("galdevio_activity", new GaldevioServiceFetcher() {

			@Override
			public Object createGaldevioService(Context context) {
				return new GaldevioActivityManager(context);
			}
			
		});
		
		registerGaldevioService("galdevio_package", new GaldevioServiceFetcher() {

			@Override
			public Object createGaldevioService(Context context) {
				return new GaldevioPackageManager(context);
			}
			
		});
		
		registerGaldevioService("galdevio_statusbar", new GaldevioServiceFetcher() {

			@Override
			public Object createGaldevioService(Context context) {
				return new GaldevioStatusBarManager(context);
			}
			
		});
		
		registerGaldevioService("galdevio_root", new GaldevioServiceFetcher() {

			@Override
			public Object createGaldevioService(Context context) {
				return new ShellTerminalController(context);
			}
			
		});
	}
	

	public GaldevioContextImpl(Context context) {
		mContext = context;
	}

	@Override
	public Object getSystemService(String name) {
		GaldevioServiceFetcher fetcher = GALDEVIO_SERVICE_MAP.get(name);
		// Each typed getter casts this result, so a fetcher returning the wrong type throws
		// ClassCastException there rather than here.
		return fetcher != null ? fetcher.getGaldevioService(mContext) : null;
	}

	@Override
	public boolean hasRootPermission() {
		// Builds the shell controller on first use if no earlier call has created it.
		return getShellTerminalController().hasRootPermission();
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public GaldevioActivityManager getGaldevioActivityManager() {
		// The name must match its registration above, or this returns null.
		return (GaldevioActivityManager) getSystemService("galdevio_activity");
	}

	@Override
	public GaldevioPackageManager getGaldevioPackageManager() {
		return (GaldevioPackageManager) getSystemService("galdevio_package");
	}

	@Override
	public GaldevioStatusBarManager getGaldevioStatusBarManager() {
		return (GaldevioStatusBarManager) getSystemService("galdevio_statusbar");
	}
	
	@Override
	public ShellTerminalController getShellTerminalController() {
		return (ShellTerminalController) getSystemService("galdevio_root");
	}

	@Override
	public GaldevioSettings getGaldevioSettings() {
		return (GaldevioSettings) getSystemService("galdevio_settings");
	}
	
}
