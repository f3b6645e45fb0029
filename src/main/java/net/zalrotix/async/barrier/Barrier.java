package net.zalrotix.async.barrier;

import java.util.concurrent.CompletableFuture;

import net.zalrotix.async.mutex.Mutex;

/**
 * <p>A barrier stops functions that want to reach a part of the code before another function.</p>
 * <p>A Barrier has to know how many consumers are expected to enter a guarded part of the code before the barrier gets passed.</p>
 * <blockquote><pre>
 * Barrier barrier = new Barrier(3);
 * // Each thread executes the following code,
 * // the number of threads is 3,
 * // the number is defined in the `barrier` object
 *
 * barrier.await();
 *
 * // After the 3rd thread enters `await`, each thread will continue
 * // their code after the `await` call
 * some_guarded_code();
 * </pre></blockquote>
 */
public class Barrier {
	/**
	 * Make a barrier for n threads.
	 * @param threadCount the number of threads expected to `await`
	 */
	public Barrier(int threadCount) {
		this.threadCount = threadCount;
	}

	private final int threadCount;

	/**
	 * Read and replaced only while currentCount is locked, so each round's threads share one
	 * future.
	 */
	private CompletableFuture<?> currentFuture = new CompletableFuture<>();
	private final Mutex<Integer> currentCount = Mutex.of(0);

	/**
	 * The number of threads this barrier was configured to expect.
	 */
	public int threadCount() {
		return threadCount;
	}

	/**
	 * <p>Enter the barrier.<p>
	 * <p>
	 *     Wait for (n - 1) other (n = number of threads) threads to reach this method call.
	 *     Then continue the code as normal.
	 * </p>
	 */
	public void await() {
		CompletableFuture<?> waitFor;
		try (var count = currentCount.access()) {
			// set returns the old count, so with threadCount 3 the third caller sees 2 and
			// releases the round; with threadCount 1 every call returns at once.
			if (count.set(count.get() + 1) == threadCount - 1) {
				// Last thread arrived: reset for the next round and release the waiting threads
				count.set(0);
				// The future is swapped before completing it, so a thread entering the next round
				// waits on the fresh one.
				var future = currentFuture;
				currentFuture = new CompletableFuture<>();
				future.complete(null);
				return;
			}
			// Captured under the lock; the join below runs outside it so other threads can still
			// arrive.
			waitFor = currentFuture;
		}
		waitFor.join();
	}
}
