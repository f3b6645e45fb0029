/*
 * Tests a broadcast channel. Two receivers register before any sender and must each collect every
 * posted value in posting order: one iterates and the other polls get() until it comes back empty.
 * The stream ends only when the last of two senders closes. next() without a pending value throws,
 * and a closed sender refuses posts.
 */
package net.zalrotix.async.channel;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;

class ChannelTest {
	@Test
	void everyReceiverGetsEveryValueUntilTheLastSenderCloses() {
		var channel = new Channel<String>();
		var first = channel.rx();
		var second = channel.rx();
		Executor virtual = Thread.ofVirtual()::start;
		var byIteration = CompletableFuture.supplyAsync(() -> {
			var got = new ArrayList<String>();
			for (var value : first)
				got.add(value);
			return got;
		}, virtual);
		var byGet = CompletableFuture.supplyAsync(() -> {
			var got = new ArrayList<String>();
			// get() returns an Optional, and only an empty one ends this loop, which happens once
			// every sender has closed.
			for (var value = second.get(); value.isPresent(); value = second.get())
				got.add(value.get());
			return got;
		}, virtual);

		// A bound far above what the hand-over needs, so a stall per receiver shows up here.
		assertTimeout(Duration.ofSeconds(3), () -> {
			var a = channel.tx();
			var b = channel.tx();
			a.post("a1");
			b.post("b1");
			a.post("a2");
			a.close();
			// b is still open, so the receivers must still get this.
			b.post("b2");
			b.close();
			var expected = List.of("a1", "b1", "a2", "b2");
			// The posts from both senders arrive in call order, so the receivers see one shared
			// order rather than one order per sender.
			assertEquals(expected, byIteration.get(2, SECONDS));
			assertEquals(expected, byGet.get(2, SECONDS));
		});
	}

	@Test
	void closedSenderAndNextWithoutHasNextThrow() {
		var channel = new Channel<Integer>();
		var receiver = channel.rx();
		var sender = channel.tx();
		sender.post(1);
		assertTrue(receiver.hasNext());
		assertEquals(1, receiver.next());
		// The sender is still open, but with no value pending next() throws instead of waiting for
		// a later post.
		assertThrows(NoSuchElementException.class, receiver::next);
		sender.close();
		assertThrows(IllegalStateException.class, () -> sender.post(2));
	}
}
