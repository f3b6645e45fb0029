/*
 * Tests TryParent, which finds the scheduler owning the calling thread. Outside any scheduler it
 * throws ParentVirtualThreadSchedulerNotFoundException; inside a scheduled task, the work it
 * schedules runs under that same scheduler.
 */
package net.zalrotix.async.schedule;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import net.zalrotix.async.schedule.VirtualThreadScheduler.TryParent;
import net.zalrotix.async.schedule.VirtualThreadScheduler.TryParent.ParentVirtualThreadSchedulerNotFoundException;

class TryParentTest {
	@Test
	void outsideAnySchedulerThereIsNoParent() {
		// Every test closes its scheduler on this thread, which clears this thread's context.
		assertThrows(ParentVirtualThreadSchedulerNotFoundException.class, () -> TryParent.instance().schedule(() -> {}));
	}

	@Test
	void nestedWorkRunsOnTheSameScheduler() throws Exception {
		try (var scheduler = VirtualThreadScheduler.instance()) {
			var nestedOwner = new CompletableFuture<Optional<VirtualThreadScheduler>>();
			// The nested task reads owner() on its own thread, so the check covers the thread that
			// TryParent started, not only the outer task.
			scheduler.schedule(() -> TryParent.instance().schedule(() -> nestedOwner.complete(VirtualThreadScheduler.owner())));
			assertEquals(Optional.of(scheduler), nestedOwner.get(5, SECONDS));
		}
	}
}
