package net.zalrotix.async.barrier;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class BarrierTest {
	// The test thread is the third to arrive, and await cannot be interrupted; a barrier that
	// never releases would hold it forever.
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void nobodyPassesBeforeTheLastArrivesRoundAfterRound() throws InterruptedException {
		var barrier = new Barrier(3);
		for (var round = 0; round < 2; round++) {
			var passed = new AtomicInteger();
			var threads = new ArrayList<Thread>();
			for (var i = 0; i < 2; i++)
				threads.add(Thread.ofVirtual().start(() -> {
					barrier.await();
					passed.incrementAndGet();
				}));
			// Time enough for the two early threads to get through a barrier that doesn't hold.
			Thread.sleep(100);
			assertEquals(0, passed.get(), "round " + round);
			barrier.await();
			for (var thread : threads)
				thread.join(Duration.ofSeconds(5));
			assertEquals(2, passed.get(), "round " + round);
		}
	}
}
