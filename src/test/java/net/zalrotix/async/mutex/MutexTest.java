/*
 * Tests Mutex, a lock around one non-null value. Concurrent increments through either the callback
 * or the closeable form of access must reach the exact total. set returns the previous value, take
 * empties the mutex, and a closed access refuses reads and writes. Equality compares the held
 * values and must not deadlock when two threads compare the same pair in opposite orders.
 */
package net.zalrotix.async.mutex;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MutexTest {
	@Test
	void concurrentAddsEndWithTheExactTotal() throws InterruptedException {
		var mutex = Mutex.of(0);
		var threads = new ArrayList<Thread>();
		for (var i = 0; i < 8; i++) {
			// Half the threads use each form of access, so both must hold the lock.
			var throughConsumer = i % 2 == 0;
			threads.add(Thread.ofPlatform().start(() -> {
				for (var j = 0; j < 1000; j++) {
					if (throughConsumer) mutex.access(access -> access.set(access.get() + 1));
					else try (var access = mutex.access()) { access.set(access.get() + 1); }
				}
			}));
		}
		for (var thread : threads)
			thread.join();
		// 8 threads each add 1000, so the total is 8000; any unlocked read-modify-write that lost
		// an update would leave it lower.
		assertEquals(8000, mutex.take());
	}

	@Test
	void setTakeAndBorrow() {
		var mutex = Mutex.of("a");
		assertEquals("a", mutex.set("b"));
		assertEquals("b!", mutex.borrow(value -> value + "!"));
		assertEquals("b", mutex.take());
		assertTrue(mutex.uninitialized());
		// Once the mutex is emptied, another take returns null instead of throwing.
		assertNull(mutex.take());
	}

	@Test
	void closedAccessAndNullValueAreRefused() {
		var access = Mutex.of(1).access();
		access.close();
		assertThrows(IllegalStateException.class, access::get);
		assertThrows(IllegalStateException.class, () -> access.set(2));
		assertThrows(NullPointerException.class, () -> Mutex.of(null));
	}

	@Test
	void equalityFollowsTheHeldValues() throws InterruptedException {
		var a = Mutex.of("x");
		var b = Mutex.of("y");
		assertNotEquals(a, b);
		b.set("x");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, "x");

		// Opposite orders on two threads must not each hold one lock and wait for the other.
		var comparisons = new ArrayList<Thread>();
		for (var pair : List.of(List.of(a, b), List.of(b, a)))
			comparisons.add(Thread.ofPlatform().daemon().start(() -> {
				for (var i = 0; i < 100_000; i++) pair.get(0).equals(pair.get(1));
			}));
		for (var thread : comparisons)
			assertTrue(thread.join(Duration.ofSeconds(10)), "equals deadlocked");
	}
}
