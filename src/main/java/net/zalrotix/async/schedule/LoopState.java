package net.zalrotix.async.schedule;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A state for {@link Scheduler#scheduleRepeating(long, java.util.concurrent.TimeUnit, java.util.function.Consumer)}.
 * Designed to stop repetition and know total iterations.
 */
public class LoopState {
	/**
	 * Set by stop from inside the task and read by the loop on the same thread.
	 */
	private boolean stop = false;
	/**
	 * Incremented by the scheduler's loop; only read here.
	 */
	private final AtomicInteger iteration;
	public LoopState(AtomicInteger iteration) {
		this.iteration = iteration;
	}

	/**
	 * Request to stop the next iterations. Doesn't stop current iteration.
	 */
	public void stop() { stop = true; }

	/**
	 * @return true if this run is to be stopped
	 */
	public boolean stopped() { return stop; }

	/**
	 * @return the current iteration (starts at 0)
	 */
	public int iteration() { return iteration.get(); }
}
