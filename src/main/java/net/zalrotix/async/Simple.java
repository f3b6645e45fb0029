package net.zalrotix.async;

import java.util.function.Function;

/**
 * A simple functional interface that receives a nullable value and returns a nullable value.
 */
@FunctionalInterface
public interface Simple<T, R> extends Function<T, R> {}
