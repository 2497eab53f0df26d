package com.google.cloud.trace.core;

/**
 * Provides access to a span context.
 */
public interface SpanContextHandle {

  /** Returns the current span context. */
  SpanContext getCurrentSpanContext();

  /** Detaches the span context. */
  void detach();
}
