package com.lenovo.pilot;

/**
 * Entry point that hands out the object store client.
 */
public final class PilotOssCloud {

	private PilotOssCloud() {
	}

	/**
	 * For a device model whose HTTP stack breaks on reused connections: every request then goes
	 * over a fresh connection. Takes effect for all clients of the process.
	 */
	public static void setS760() {
		OssManager.setReuseConnections(false);
	}

	/**
	 * A new client, not logged in. The argument is not used.
	 */
	public static PilotOss CreateOssCloud(Object param) {
		return new PilotOssForLeSync();
	}
}
