package com.google.cloud.trace.core;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.RateLimiter;

import javax.annotation.concurrent.ThreadSafe;

/**
 * An implementation of {@link TraceOptionsFactory} that always uses the passed in stack trace
 * enabled boolean and pulls the {@link TraceOptions} trace enabled field from a {@link
 * RateLimiter}.
 */
@ThreadSafe
public final class RateLimitingTraceOptionsFactory implements TraceOptionsFactory {

  private final RateLimiter rateLimiter;
  private final boolean stackTraceEnabled;

  public RateLimitingTraceOptionsFactory(double permitsPerSecond, boolean stackTraceEnabled) {
    // The rate caps traced requests, e.g. 0.5 permits per second traces at most one request every
    // two seconds; Guava rejects a rate that is not positive.
    this(RateLimiter.create(permitsPerSecond), stackTraceEnabled);
  }

  @VisibleForTesting
  RateLimitingTraceOptionsFactory(RateLimiter rateLimiter, boolean stackTraceEnabled) {
    this.rateLimiter = Preconditions.checkNotNull(rateLimiter);
    this.stackTraceEnabled = stackTraceEnabled;
  }

  /**
   * {@inheritDoc}
   *
   * <p>If {@link RateLimiter#tryAcquire()} succeeds the {@link TraceOptions} trace enabled is set
   * to true, otherwise it is set to false. The stack trace enabled boolean is always constant.
   */
  @Override
  public TraceOptions create() {
    // tryAcquire never waits, so a request that finds no permit is simply left untraced instead of
    // being delayed.
    boolean isEnabled = rateLimiter.tryAcquire();
    return new TraceOptions()
        .overrideTraceEnabled(isEnabled)
        .overrideStackTraceEnabled(stackTraceEnabled);
  }

  /**
   * {@inheritDoc}
   *
   * <p>For this implementation the given previous {@link TraceOptions} must not be null and is
   * returned unchanged.
   */
  @Override
  public TraceOptions create(TraceOptions previousTraceOptions) {
    // Unlike the constant factory, a null previous value fails fast with a NullPointerException.
    Preconditions.checkNotNull(previousTraceOptions);
    return previousTraceOptions;
  }
}
