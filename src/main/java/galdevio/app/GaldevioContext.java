package galdevio.app;

import android.content.Context;

import galdevio.root.ShellTerminalController;
import galdevio.services.GaldevioActivityManager;
import galdevio.services.GaldevioPackageManager;
import galdevio.services.GaldevioSettings;
import galdevio.services.GaldevioStatusBarManager;

/**
 * The services that work with root rights, by name or typed.
 */
public interface GaldevioContext {

	Object getSystemService(String name);

	boolean hasRootPermission();

	Context getContext();

	GaldevioActivityManager getGaldevioActivityManager();

	GaldevioPackageManager getGaldevioPackageManager();

	GaldevioStatusBarManager getGaldevioStatusBarManager();

	ShellTerminalController getShellTerminalController();

	GaldevioSettings getGaldevioSettings();
}
