package net.zalrotix.async;

/**
 * An unchecked variant of {@link java.util.concurrent.ExecutionException}.
 */
public class PromiseException extends RuntimeException {
	/**
	 * The detail message becomes cause.toString(), or null when the cause is null.
	 */
	public PromiseException(Throwable cause) {
		super(cause);
	}
}
