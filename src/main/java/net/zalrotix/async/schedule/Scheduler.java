package net.zalrotix.async.schedule;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A scheduler of delays and executions.
 */
public interface Scheduler extends Executor {
	/**
	 * <p>
	 * This method schedules the task via {@link #schedule(Runnable)}.
	 * </p>
	 */
	@Override
	default void execute(Runnable r) { schedule(r); }

	/**
	 * <p>
	 * This method schedules the task.
	 * The returning object's `get()` methods return `null` on successful completion.
	 * </p>
	 * @param task the task to get scheduled
	 * @return the task object to inspect via {@link Future}
	 */
	Future<?> schedule(Runnable task);

	/**
	 * Schedules a task that only waits until the given period in time has passed.
	 * @param delay the amount of {@link TimeUnit}
	 * @param unit the time unit from {@link TimeUnit}
	 * @return the task object to inspect via {@link Future}
	 */
	Future<?> scheduleDelay(long delay, TimeUnit unit);

	/**
	 * <p>
	 * Same as {@linkplain #schedule(Runnable)}, but for repetition.
	 * </p>
	 * <p>
	 * It starts counting the `period` from the <b>start</b> of the task.
	 * If an iteration takes longer than `period`,
	 * the next iteration will run without a break.
	 * </p>
	 * <p>
	 * The method's parameters take in a {@link Consumer} object,
	 * so when the task is to be stopped, the <code>state.stop()</code> method can be called from inside {@link Consumer#accept(Object)}
	 * and the completion of the execution can be awaited via {@link Future#get()}.
	 * </p>
	 * @param period the amount of {@link TimeUnit}
	 * @param unit the time unit from {@link TimeUnit}
	 * @param task the task, containing loop state operations, to get scheduled
	 * @return the task object to inspect via {@link Future}
	 */
	Future<?> scheduleRepeating(long period, TimeUnit unit, Consumer<LoopState> task);
}
