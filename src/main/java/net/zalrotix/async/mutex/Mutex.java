package net.zalrotix.async.mutex;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import net.zalrotix.async.Blocking;

/**
 * Holds one value guarded by a lock; every read or write goes through an Access that owns the lock
 * until closed.
 */
public final class Mutex<T> {
	/**
	 * ReentrantLock lets the thread that holds it lock again, so nested access calls on one thread
	 * don't deadlock.
	 */
	private final ReentrantLock lock = new ReentrantLock(); private T value;

	/**
	 * <p>
	 * Create an uninitialized mutex (holding {@code null}), whose value can then be replaced
	 * using {@linkplain Access#set(Object)} and {@linkplain Access#get()} when inside an {@code access()} block.
	 * </p>
	 */
	public Mutex() {}

	/**
	 * <p>
	 * Create an uninitialized mutex (holding {@code null}), whose value can then be replaced
	 * using {@linkplain Access#set(Object)} and {@linkplain Access#get()} when inside an {@code access()} block.
	 * </p>
	 * @return a new Mutex
	 * @param <T> the type of the mutex
	 */
	public static <T> Mutex<T> of() {
		return new Mutex<>();
	}

	/**
	 * <p>
	 * Create an initialized mutex, whose value can then be replaced
	 * using {@linkplain Access#set(Object)} and {@linkplain Access#get()} when inside an {@code access()} block.
	 * </p>
	 * @param value the value to set this mutex to
	 * @throws NullPointerException if the {@code value} is {@code null}
	 */
	public Mutex(T value) throws NullPointerException {
		// Only this constructor rejects null; Access.set still accepts null, which take relies on.
		this.value = Objects.requireNonNull(value, "Could not create an initialized mutex from a `null` value");
	}

	/**
	 * <p>
	 * Create an initialized mutex, whose value can then be replaced
	 * using {@linkplain Access#set(Object)} and {@linkplain Access#get()} when inside an {@code access()} block.
	 * </p>
	 * @param value the value to set this mutex to
	 * @param <T> the type of the mutex
	 * @throws NullPointerException if the {@code value} is {@code null}
	 * @return a new Mutex
	 */
	public static <T> Mutex<T> of(T value) throws NullPointerException {
		return new Mutex<>(value);
	}

	/**
	 * <p>
	 * Access this mutex and make changes to it without any risk of race conditions.
	 * A lock on this mutex is held until the call to {@linkplain Access#close()}, or the try-with-resources statement does it for you.
	 * </p>
	 * <p>
	 * Once you acquire the {@linkplain Access} object, it stays locked until {@linkplain Access#close()} is invoked.
	 * Use a <code>try-with-resources</code> statement to call that method automatically or call {@linkplain Access#close()} manually.
	 * </p>
	 * @return a handler to the mutex' value that allows to change it
	 */
	@Blocking
	public Access access() {
		return new Access();
	}

	/**
	 * <p>
	 * Access this mutex and make changes to it without any risk of race conditions.
	 * A lock on this mutex is held until the end (return, exception, or break) of the {@code action}.
	 * </p>
	 * <p>
	 * The {@code action} receives an {@linkplain Access} object, which is closed on the action's exit.
	 * </p>
	 * @param action action to perform on the mutex
	 */
	@Blocking
	public void access(Consumer<Access> action) {
		// try-with-resources releases the lock even when the action throws.
		try (var access = access()) { action.accept(access); }
	}

	/**
	 * See {@linkplain Access#uninitialized()} for more info.
	 * @return true if this Mutex currently holds a {@code null} value
	 * @see #Mutex()
	 */
	@Blocking
	public boolean uninitialized() { try (var access = access()) { return access.uninitialized(); } }

	/**
	 * <p>
	 * Removes the value from this {@linkplain Mutex} leaving this {@linkplain Mutex} with a {@code null} value.
	 * </p>
	 * @see #uninitialized()
	 * @see #borrow(Function)
	 * @see #set(Object)
	 * @return this mutex' removed value
	 */
	@Blocking
	public T take() {
		// Leaves the mutex holding null, so later gets return null and uninitialized reports true.
		return set(null);
	}

	/**
	 * <p>
	 * Apply an action to the value of this {@linkplain Mutex} while holding its lock.
	 * </p>
	 * @param action the operation that receives the value and returns something new
	 * @see #take()
	 * @see #uninitialized()
	 * @see #set(Object)
	 * @return the result of the action
	 */
	@Blocking
	public <N> N borrow(Function<T, N> action) {
		try (var access = access()) {
			return action.apply(access.get());
		}
	}

	/**
	 * <p>
	 * Atomically set a new value for this mutex.
	 * </p>
	 * @param newValue the value to set this mutex to
	 * @see #uninitialized()
	 * @see #take()
	 * @return this mutex' old value
	 */
	@Blocking
	public T set(T newValue) {
		// Read and write happen under one lock, so no other thread can change the value in
		// between.
		try (var access = access()) {
			var oldValue = access.get();
			access.set(newValue);
			return oldValue;
		}
	}

	/**
	 * See the {@linkplain Object#equals(Object)} contract.
	 */
	@Override
	@Blocking
	public boolean equals(Object obj) {
		// The other value is read under its own lock first, so two threads comparing two mutexes
		// in opposite orders never each hold one lock while waiting for the other.
		if (obj instanceof Mutex<?> other) {
			var otherValue = other.borrow(value -> value);
			try (var access = access()) {
				return Objects.equals(access.get(), otherValue);
			}
		}
		return false;
	}

	/**
	 * See the {@linkplain Object#hashCode()} contract.
	 */
	@Override
	@Blocking
	public int hashCode() { try (var access = access()) { return Objects.hashCode(access.get()); } }

	/**
	 * Allows to modify the value of the mutex while holding its lock.
	 * Lock is acquired on creation of this object and remains until {@linkplain #close()} is invoked.
	 */
	public final class Access implements AutoCloseable {
		private Access() {
			// Blocks until the lock is free; the lock stays held until close.
			lock.lock();
			currentlyLocked = true;
		}

		private void ensureLocked() throws IllegalStateException {
			if (!currentlyLocked) throw new IllegalStateException("This access is invalid (not holding the lock)");
		}

		/**
		 * Set by the constructor and cleared by close; every get or set checks it first.
		 */
		private boolean currentlyLocked;

		/**
		 * Checks whether the mutex currently holds {@code null}.
		 *
		 * @return true if the mutex currently holds a {@code null} value
		 * @throws IllegalStateException if this access has (already) been closed
		 */
		public boolean uninitialized() throws IllegalStateException {
			ensureLocked();
			return value == null;
		}

		/**
		 * Get the mutex' value while locked with one access object.
		 * @throws IllegalStateException if this access has (already) been closed
		 * @return the mutex value held in the memory
		 */
		public T get() throws IllegalStateException { ensureLocked();return value; }

		/**
		 * Atomically set a new value for this mutex.
		 * @param value the value to set this mutex to
		 * @throws IllegalStateException if this access has (already) been closed
		 * @return this mutex' old value
		 */
		public T set(T value) throws IllegalStateException {
			ensureLocked();
			// The qualified name is needed because the parameter shadows the field.
			var oldValue = Mutex.this.value;
			Mutex.this.value = value;
			return oldValue;
		}

		/**
		 * <p>
		 * Close this access.
		 * </p>
		 * <p>After this operation, further accesses via this object will throw {@link IllegalStateException}</p>
		 */
		@Override
		public void close() {
			// Makes close idempotent, so a manual close inside try-with-resources doesn't unlock
			// twice.
			if (!currentlyLocked) return;

			try {
				lock.unlock();
			} catch (IllegalMonitorStateException ignored) {
				// The lock isn't held by the current thread
			} finally {
				currentlyLocked = false;
			}
		}
	}
}
