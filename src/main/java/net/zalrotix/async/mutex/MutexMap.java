package net.zalrotix.async.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.zalrotix.async.Blocking;

/**
 * The outer lock guards the map's structure; each value sits in its own Mutex and is locked
 * separately.
 */
public class MutexMap<K, V> {
	private final Mutex<Map<K, Mutex<V>>> inner = Mutex.of(new HashMap<>());

	/**
	 * Multithreaded access to this mutex.
	 */
	@Blocking
	public Mutex<Map<K, Mutex<V>>>.Access access() { return inner.access(); }

	/**
	 * Leaky implementation of multithreaded access to a key-value pair stored in this mutex.
	 * @param key the key to find the value by
	 * @param value the new value
	 * @return the old value to the key in this mutex,
	 * `null` if the old value is `null` or the key was empty before
	 */
	@Blocking
	public V put(K key, V value) {
		try (var access = access()) {
			var map = access.get();
			// Mutex.of rejects null, so a null value throws NullPointerException before the map is
			// changed.
			var replaced = map.put(key, Mutex.of(value));
			if (replaced == null) return null;

			// Clears the replaced mutex; any holder of it from get now sees null.
			return replaced.take();
		}
	}

	/**
	 * Leaky implementation of multithreaded access to a key-value pair stored in this mutex.
	 * @param pairs the key-value pairs
	 */
	@Blocking
	public void putAll(Map<K, V> pairs) {
		try (var access = access()) {
			var map = access.get();
			// A null value throws partway, leaving entries earlier in the iteration order already
			// stored.
			for (var pair : pairs.entrySet())
				map.put(pair.getKey(), Mutex.of(pair.getValue()));
		}
	}

	/**
	 * <p>Acquire the ownership of the value and guarantee ownership among other threads using this map.</p>
	 * The acquired value is removed from the map of this mutex.
	 * @param key the key to find the value by
	 * @return the removed value to the key in this mutex,
	 * `null` if the value is `null` or the key was empty before
	 */
	@Blocking
	public V remove(K key) {
		try (var access = access()) {
			var map = access.get();
			var removed = map.remove(key);
			if (removed == null) return null;

			// Clears the removed mutex, so threads still holding it from get see null.
			return removed.take();
		}
	}

	/**
	 * Get the mutex of the value currently stored in this map based on a key.
	 * @param key the key to find the value by
	 * @return the value mutex to the key in this mutex,
	 * `null` if the key was empty before
	 */
	@Blocking
	public Mutex<V> get(K key) {
		try (var access = access()) {
			var map = access.get();
			// The returned mutex is locked by the caller after the map lock is released, so its
			// entry may be removed or replaced meanwhile.
			return map.get(key);
		}
	}

	/**
	 * Leaky implementation of multithreaded access to a key-value pair stored in this mutex.
	 * @param key the key to find the value by
	 * @param defaultValue the new value if no value was present in the map
	 * @return the value mutex to the key in this mutex
	 */
	public Mutex<V> computeIfAbsent(K key, Function<K, V> defaultValue) {
		try (var access = access()) {
			var map = access.get();
			// defaultValue runs while the map is locked; if it returns null, Mutex.of throws and
			// nothing is stored.
			return map.computeIfAbsent(key, k -> Mutex.of(defaultValue.apply(k)));
		}
	}

	/**
	 * @see Map#clear()
	 */
	@Blocking
	public void clear() {
		try (var access = access()) {
			var map = access.get();
			map.clear();
		}
	}
}
