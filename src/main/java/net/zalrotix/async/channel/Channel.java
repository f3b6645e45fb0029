package net.zalrotix.async.channel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.zalrotix.async.Blocking;
import net.zalrotix.async.mutex.Mutex;

/**
 * <p>A way to send and receive values in a form of a queue or a stream of values.</p>
 * <p>There are two parts in a channel: the sender, and the receiver. Values can be sent and received from any thread. Each receiver waits until a sender posts a new value, receiving the values in the order they were sent.</p>
 * <p>A single sender to multiple receivers communication way is done this way:</p>
 * <pre> {@code // Create a new channel shared by the senders and receivers
 * static Channel<String> channel = new Channel<>();
 *
 * // In the sender thread, a `Channel.Sender` object is made:
 * try (var sender = channel.tx()) {
 *     // the local `sender` object sends values to all receivers
 *     sender.post("a message");
 * }
 *
 * // In the receiver thread, a `Channel.Receiver` object is made:
 * try (var receiver = channel.rx()) {
 *     // Each iteration waits until the next value is posted by a sender,
 *     // the loop stops once all senders are closed
 *     for (var value : receiver) {
 *         System.out.println("Received a new value: " + value);
 *     }
 * }}</pre>
 * <p>To summarize,</p>
 * <ol>
 *     <li>Create a {@link Channel} object and have it exposed to the senders and receivers.</li>
 *     <li>Receiver calls {@link Channel#rx()} to get a {@link Channel.Receiver}.</li>
 *     <li>Sender calls {@link Channel#tx()} to get a {@link Channel.Sender}.</li>
 *     <li>Receiver receives a value ({@link Channel.Receiver}'s implementation on {@link Iterable} combined with {@link Iterator} functions).</li>
 *     <li>Sender sends a value ({@link Channel.Sender#post(Object)}).</li>
 *     <li>Receiver is closed, sender is closed.</li>
 * </ol>
 * <p>Once all senders get closed, all receivers will stop reading values, as no sender will send values anymore.</p>
 * @param <T> the type of values sent through this channel
 */
public final class Channel<T> {
	// State control
	private final Mutex<?> lock = new Mutex<>();
	/**
	 * Both lists are read and changed only while lock is held.
	 */
	private final ArrayList<Sender> senders = new ArrayList<>();
	private final ArrayList<Receiver> receivers = new ArrayList<>();

	/**
	 * Create a sender.
	 * @return a new sender
	 */
	@Blocking
	public Sender tx() { return new Sender(); }
	/**
	 * Create a receiver.
	 * @return a new receiver
	 */
	@Blocking
	public Receiver rx() { return new Receiver(); }

	/**
	 * A sender of this channel, allows new values to be sent to this channel's receivers.
	 *
	 * <p>
	 *     Each receiver's stream of values is
	 *     only terminated if all senders are finished
	 *     (their {@linkplain #close()}-method is called),
	 * 	and when each receiver has received all values
	 * 	posted by {@linkplain #post(Object)}. Then, the receiver gets terminated
	 * 	and other receivers which have no more values in their queue gets terminated.
	 * </p>
	 */
	public final class Sender implements AutoCloseable {
		private boolean open;

		@Blocking
		private Sender() {
			try (var lock = Channel.this.lock.access()) {
				senders.add(this);
				open = true;
			}
		}

		// Lock's access must be alive
		private void sendAll(Mutex<?>.Access ignored, Optional<T> message) {
			for (var receiver : receivers) {
				// The tail of every receiver's queue is the pending future for the next message;
				// completing it hands this message over.
				if (!receiver.queue.getLast().complete(message))
					throw new AssertionError("completing future twice");

				// A fresh pending tail keeps the rule that each queue always ends in an incomplete
				// future.
				receiver.queue.addLast(new CompletableFuture<>());
			}
		}

		/**
		 * Close this sender.
		 */
		@Override
		@Blocking
		public void close() {
			try (var lock = Channel.this.lock.access()) {
				// A sender is closed
				open = false;
				// Removal comes before the emptiness check, so only the last sender to close sends
				// the empty end marker to every receiver.
				senders.remove(this);
				// Receiver(s) don't get closed, try waking them up
				if (senders.isEmpty()) { sendAll(lock, Optional.empty()); }
			}
		}

		/**
		 * Post a message to this sender's channel.
		 * @param message the message to post
		 * @throws IllegalStateException if this sender is invalid (closed)
		 */
		@Blocking
		public void post(T message) throws IllegalStateException {
			try (var lock = Channel.this.lock.access()) {
				// Data (future) doesn't get queued once this sender is closed
				if (!open) throw new IllegalStateException("This sender is invalid (closed)");
				// Optional.of rejects null, so posting null throws NullPointerException.
				sendAll(lock, Optional.of(message));
			}
		}
	}

	/**
	 * <p>
	 * A receiver that blocks the current thread when {@link Iterator#hasNext()} is called to achieve synchronicity.
	 * Terminates when all of the senders close (the {@link Sender#close()}-method is called).
	 * </p>
	 * <p>
	 * Also used for iterating in a "for" loop (when an instance is registered as a variable)
	 * </p>
	 */
	public final class Receiver implements Iterable<T>, Iterator<T>, AutoCloseable {
		private boolean open;
		/**
		 * Guarded by the channel lock. The head is the next future to wait on; the tail is always
		 * still pending.
		 */
		private final ArrayDeque<CompletableFuture<Optional<T>>> queue = new ArrayDeque<>();

		@Blocking
		private Receiver() {
			try (var ignored = Channel.this.lock.access()) {
				// Only values posted after this registration reach this receiver.
				receivers.add(this);
				open = true;

				// The initial pending future that the first post or final close completes.
				queue.add(new CompletableFuture<>());
			}
		}

		/**
		 * Terminate this receiver.
		 */
		@Override
		@Blocking
		public void close() {
			try (var ignored = Channel.this.lock.access()) {
				open = false;
				receivers.remove(this);
			}
		}

		@Override
		public Iterator<T> iterator() { return this; }

		private Optional<T> current = Optional.empty();

		/**
		 * <p>
		 * Checks if this iterator has another value left by waiting until a sender has posted another value
		 * or all senders are closed.
		 * </p>
		 * <p>
		 * This method doesn't conform to the {@link Iterator#hasNext()} contract of only checking {@code hasNext()}.
		 * </p>
		 */
		@Override
		@Blocking
		public boolean hasNext() {
			CompletableFuture<Optional<T>> future;
			// A closed receiver with only its pending tail left has nothing more to deliver.
			try (var ignored = lock.access()) {
				// There is no applicable data coming from any sender
				if (!open && queue.size() <= 1)
					return false;

				// Hold until the next sender sends data
				future = queue.getFirst();
			}
			// Joined outside the lock so a sender can take the lock and complete this future.
			current = future.join();
			// Every call consumes one queued value, so two hasNext calls without next in between
			// drop the first value.
			try (var ignored = lock.access())
			{ queue.removeFirst(); }

			// An empty result is the end marker sent when the last sender closed.
			return current.isPresent();
		}

		@Override
		public T next() throws NoSuchElementException {
			var value = current.orElseThrow(() -> new NoSuchElementException("Called `next()` on a channel's receiver without grabbing value via `hasNext()` first, or no `next()` value is available."));
			// Cleared so a second next without hasNext throws instead of returning the same value
			// again.
			current = Optional.empty();
			return value;
		}

		/**
		 * <p>
		 * If {@link #hasNext()} returns true, returns {@link #next()}
		 * otherwise (no more value can be received), an empty optional.
		 * </p>
		 * <ol>
		 * <li>Blocks the thread until a new value or no other values can be present.</li>
		 * <li>This is equivalent to the following pseudocode:</li>
		 * </ol>
		 * <pre>
		 * var optional = channel_receiver;
		 * if (optional.hasNext())
		 *         optional = optional.next();
		 * else
		 *         optional = Optional.empty();</pre>
		 *
		 * @return the received message, or no message (absent optional)
		 */
		@Blocking
		public Optional<T> get() {
			return hasNext() ? Optional.of(next()) : Optional.empty();
		}
	}
}
