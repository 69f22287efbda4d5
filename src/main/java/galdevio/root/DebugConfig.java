/*
 * Holds the compile-time DEBUG flag, set to false, for callers to branch on.
 */
package galdevio.root;

/**
 * Debug控制全局变量,可用于控制源是Debug输出还是Release输出
 */
public final class DebugConfig {

	public static final boolean DEBUG = false;
	
}
