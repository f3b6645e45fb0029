/*
 * Tests a map whose values sit inside Mutex instances. Replacing or removing a key returns the old
 * value and leaves the mutex that held it uninitialized. Lookups return a mutex equal to Mutex.of
 * the value, or null for an absent key, and a null value is refused without changing the map.
 */
package net.zalrotix.async.mutex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MutexMapTest {
	@Test
	void putReturnsTheOldValueAndClearsItsMutex() {
		var map = new MutexMap<String, Integer>();
		assertNull(map.put("a", 1));
		// held keeps the mutex fetched before the replace, so the check below shows that put
		// emptied it rather than storing 2 in it.
		var held = map.get("a");
		assertEquals(1, map.put("a", 2));
		assertTrue(held.uninitialized());
		assertEquals(Mutex.of(2), map.get("a"));
	}

	@Test
	void putAllGetComputeRemoveAndClear() {
		var map = new MutexMap<String, Integer>();
		map.putAll(Map.of("a", 1, "b", 2));
		assertEquals(Mutex.of(2), map.get("b"));
		assertNull(map.get("c"));
		assertEquals(Mutex.of(1), map.computeIfAbsent("a", key -> 9));
		assertEquals(Mutex.of(3), map.computeIfAbsent("c", key -> 3));

		var removed = map.get("a");
		assertEquals(1, map.remove("a"));
		assertTrue(removed.uninitialized());
		assertNull(map.remove("a"));

		map.clear();
		assertNull(map.get("b"));
	}

	@Test
	void nullValueIsRefusedAndLeavesTheMapAsItWas() {
		var map = new MutexMap<String, Integer>();
		map.put("a", 1);
		assertThrows(NullPointerException.class, () -> map.put("a", null));
		assertThrows(NullPointerException.class, () -> map.computeIfAbsent("b", key -> null));
		try (var access = map.access()) {
			assertEquals(Map.of("a", Mutex.of(1)), access.get());
		}
	}
}
