import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import net.zalrotix.async.barrier.Barrier;
import net.zalrotix.async.channel.Channel;
import net.zalrotix.async.mutex.Mutex;
import net.zalrotix.async.schedule.VirtualThreadScheduler;

/**
 * One sender and two receivers over a channel, run by a scheduler; the receivers add up what they
 * got in a mutex.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		var channel = new Channel<String>();
		// A receiver only gets what is posted after it registered, so the sender waits for both.
		var ready = new Barrier(3);
		var total = Mutex.of(0);

		try (var scheduler = VirtualThreadScheduler.instance()) {
			var receivers = new ArrayList<Future<?>>();
			for (var name : List.of("first", "second"))
				receivers.add(scheduler.schedule(() -> {
					var got = new ArrayList<String>();
					try (var receiver = channel.rx()) {
						ready.await();
						for (var value : receiver) {
							got.add(value);
							total.access(sum -> sum.set(sum.get() + Integer.parseInt(value)));
						}
					}
					System.out.println(name + " receiver got " + got);
				}));
			scheduler.schedule(() -> {
				try (var sender = channel.tx()) {
					ready.await();
					for (var value : List.of("1", "2", "3", "4"))
						sender.post(value);
				}
			});
			for (var receiver : receivers)
				receiver.get();
		}
		System.out.println("total: " + total.borrow(sum -> sum));
	}
}
