/*
 * Gives typed access to an LruCache of plain Objects keyed by path, so several kinds of value can
 * share one cache.
 */
package jp.welvimex.android.chogazo.core.renderer;

import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class LruCacheWrapper<T> {

	@NonNull public final LruCache<String, Object> cache;
	@NonNull public final Class<T> type;

	/**
	 * T is read from the generic superclass, so the wrapper must be made through a subclass naming
	 * a concrete class, such as new LruCacheWrapper<Foo>(cache) {}.
	 */
	@SuppressWarnings("unchecked")
	public LruCacheWrapper(@NonNull final LruCache<String, Object> cache) {
		this.cache = cache;
		final Type parent = getClass().getGenericSuperclass();
		this.type = (Class<T>)((ParameterizedType)parent).getActualTypeArguments()[0];
	}

	@Nullable
	public T get(@NonNull final String path) {
		final Object value = cache.get(path);
		// Missing keys and values of another type both read as null.
		return type.isInstance(value) ? type.cast(value) : null;
	}

	@Nullable
	public T put(@NonNull final String path, @NonNull final T value) {
		return type.cast(cache.put(path, value));
	}
}
