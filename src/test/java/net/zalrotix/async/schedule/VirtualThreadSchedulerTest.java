/*
 * Tests VirtualThreadScheduler. instance() returns the current thread's scheduler until it is
 * closed, different threads get different schedulers, and tasks run on virtual threads owned by
 * their scheduler. The remaining tests cover delays and repeating tasks that end on stop, on an
 * exception or on cancellation. They also cover sleep results for completion, interruption and
 * shutdown, and close waking sleepers and rejecting new work.
 */
package net.zalrotix.async.schedule;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import net.zalrotix.async.schedule.VirtualThreadScheduler.SleepResult;
import net.zalrotix.async.schedule.VirtualThreadScheduler.TryParent;

class VirtualThreadSchedulerTest {
	@Test
	void tasksRunOnVirtualThreadsOwnedByTheirScheduler() throws Exception {
		try (var scheduler = VirtualThreadScheduler.instance()) {
			// A second instance() call on the same thread returns the open scheduler, while the
			// platform thread below creates and closes its own.
			assertSame(scheduler, VirtualThreadScheduler.instance());
			var other = new CompletableFuture<VirtualThreadScheduler>();
			Thread.ofPlatform().start(() -> {
				try (var own = VirtualThreadScheduler.instance()) { other.complete(own); }
			});
			assertNotSame(scheduler, other.get(5, SECONDS));

			var where = new CompletableFuture<List<Object>>();
			// The task reports from its own thread, so all three values describe the worker: it is
			// virtual, owner() names the scheduler, and TryParent resolves to it.
			scheduler.execute(() -> where.complete(List.of(Thread.currentThread().isVirtual(),
				VirtualThreadScheduler.owner(), TryParent.instance().get())));
			assertEquals(List.of(true, Optional.of(scheduler), scheduler), where.get(5, SECONDS));
		}
	}

	@Test
	void delayWaits() throws Exception {
		try (var scheduler = VirtualThreadScheduler.instance()) {
			var start = System.nanoTime();
			scheduler.scheduleDelay(200, MILLISECONDS).get(5, SECONDS);
			// Only a lower bound is checked: the delay may run past 200 ms but must not finish
			// early.
			assertTrue(System.nanoTime() - start >= MILLISECONDS.toNanos(200));
		}
	}

	@Test
	void repeatingTaskCountsIterationsAndEndsOnStopOrException() throws Exception {
		try (var scheduler = VirtualThreadScheduler.instance()) {
			// Touched only by the loop's thread until its future completes.
			var seen = new ArrayList<Integer>();
			scheduler.scheduleRepeating(1, MILLISECONDS, state -> {
				seen.add(state.iteration());
				// iteration() counts from zero, so stopping at 2 gives exactly three runs: 0, 1
				// and 2.
				if (state.iteration() == 2) state.stop();
			}).get(5, SECONDS);
			assertEquals(List.of(0, 1, 2), seen);

			var failure = new IllegalStateException("task failed");
			var runs = new AtomicInteger();
			var failing = scheduler.scheduleRepeating(1, MILLISECONDS, state -> {
				runs.incrementAndGet();
				throw failure;
			});
			var thrown = assertThrows(ExecutionException.class, () -> failing.get(5, SECONDS));
			assertSame(failure, thrown.getCause());
			// The exception ends the loop after its first run and reaches the future as the same
			// instance, wrapped as the cause of ExecutionException.
			assertEquals(1, runs.get());

			// Cancelling with interruption ends the loop while the scheduler stays open.
			var iterations = new AtomicInteger();
			var cancelled = scheduler.scheduleRepeating(1, SECONDS, state -> iterations.incrementAndGet());
			while (iterations.get() == 0) Thread.onSpinWait();
			cancelled.cancel(true);
			// Ignoring the interrupt would start the second iteration at once.
			Thread.sleep(300);
			assertEquals(1, iterations.get());
		}
	}

	@Test
	void sleepCompletesOrReportsTheTimeLeftWhenInterrupted() throws Exception {
		try (var scheduler = VirtualThreadScheduler.instance()) {
			assertInstanceOf(SleepResult.SleepComplete.class, scheduler.sleep(10, MILLISECONDS));

			var result = new CompletableFuture<SleepResult>();
			// Interrupted at once, before or during the sleep: nearly all of the 2 s remain.
			Thread.ofVirtual().start(() -> result.complete(scheduler.sleep(2, SECONDS))).interrupt();
			var interrupted = assertInstanceOf(SleepResult.Interrupted.class, result.get(5, SECONDS));
			// Truncated to whole seconds it would say 1 s.
			assertTrue(interrupted.unit().toMillis(interrupted.remaining()) > 1500, interrupted.toString());
		}
	}

	@Test
	void closeWakesSleepersAtOnceAndRejectsNewTasks() throws Exception {
		var scheduler = VirtualThreadScheduler.instance();
		var slept = new CompletableFuture<SleepResult>();
		// The sleeping task and the one-minute delay are both pending when close runs, so close
		// must end them rather than wait out the minute.
		scheduler.schedule(() -> slept.complete(scheduler.sleep(1, MINUTES)));
		var delay = scheduler.scheduleDelay(1, MINUTES);

		var start = System.nanoTime();
		scheduler.close();
		// Well below AWAIT_TIMEOUT_MILLIS, after which close would interrupt the tasks instead.
		assertTrue(System.nanoTime() - start < SECONDS.toNanos(3));
		assertInstanceOf(SleepResult.ShuttingDown.class, slept.get(1, SECONDS));
		assertTrue(delay.isDone());
		// After close, sleep returns ShuttingDown at once on the caller's thread, and schedule
		// throws RejectedExecutionException.
		assertInstanceOf(SleepResult.ShuttingDown.class, scheduler.sleep(1, MINUTES));
		assertThrows(RejectedExecutionException.class, () -> scheduler.schedule(() -> {}));
	}
}
