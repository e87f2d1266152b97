/*
 * Hands out one shared lock object per path string, so work on one file is serialised while
 * different paths run in parallel.
 */
package jp.welvimex.android.chogazo.core.renderer;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

public class LockObject {

	@NonNull public static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

	@NonNull
	public static Object getLock(@NonNull final String path) {
		Object lock = locks.get(path);
		if (lock == null) {
			final Object newLock = new Object();
			// If another thread stored a lock first, putIfAbsent returns that one, so every caller
			// for a path synchronises on the same object.
			lock = locks.putIfAbsent(path, newLock);
			if (lock == null) {
				lock = newLock;
			}
		}
		return lock;
	}
}
