/*
 * Reads /proc/mounts once, when the class loads, into two static maps: mount point to device, and
 * device to all of its mount points. Each line is split on spaces, with field 0 taken as the
 * device and field 1 as the mount point; for example "tmpfs /dev tmpfs rw 0 0" maps "/dev" to
 * "tmpfs". Mounts made after loading are not seen. If reading fails, the maps keep whatever lines
 * were read before the failure.
 */
package galdevio.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MountPoint {
	private static HashMap<String, String> MOUNT_POINT_CACH = new HashMap<String, String>(10);
	private static HashMap<String, List<String>> DEVICE_CACH = new HashMap<String, List<String>>(10);
	static {
		BufferedReader mountPointReader = null;
		try {
			mountPointReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File("/proc/mounts"))));
			String buffer;

			while ((buffer = mountPointReader.readLine()) != null) {
				// If a mount point appears on more than one line, the device on the last line
				// wins; the kernel writes spaces in paths as \040, so keys keep that form.
				MOUNT_POINT_CACH.put(buffer.split(" ")[1], buffer.split(" ")[0]);
				List<String> list = DEVICE_CACH.get(buffer.split(" ")[0]);
				if (list == null) {
					list = new ArrayList<String>(1);
				}
				// A device mounted at several places gathers every one of them, in file order.
				list.add(buffer.split(" ")[1]);
				DEVICE_CACH.put(buffer.split(" ")[0], list);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeIOCloseable(mountPointReader);
		}
	}

	private MountPoint() {

	}

	public static boolean isMountPoint(String mountPoint) {
		return getDeviceName(mountPoint) != null;
	}

	public static String getDeviceName(String mount) {
		String deviceName = null;
		if (mount != null && MOUNT_POINT_CACH.containsKey(mount)) {
			deviceName = MOUNT_POINT_CACH.get(mount);
		}
		return deviceName;
	}

	public static boolean hasMultiMountPoint(String devicePath) {
		List<String> points = getMountPoints(devicePath);
		// True for two or more mount points, and false for an unknown device, whose lookup gives
		// null.
		return points != null && points.size() > 1;
	}

	public static List<String> getMountPoints(String devicePath) {
		// Gives null for a device that is not in the table.
		return DEVICE_CACH.get(devicePath);
	}

}
