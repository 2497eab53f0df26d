package com.google.cloud.trace.core;

/**
 * Implementation of a {@link TraceOptionsFactory} that uses a constant pair of enabled and stack
 * trace booleans for new requests and keeps the previous {@link TraceOptions} otherwise.
 */
public class ConstantTraceOptionsFactory implements TraceOptionsFactory {

  private final TraceOptions traceOptions;

  public ConstantTraceOptionsFactory(boolean isTraceEnabled, boolean isStackTraceEnabled) {
    // Built once, so create() hands the same TraceOptions instance to every new request.
    this.traceOptions =
        new TraceOptions()
            .overrideTraceEnabled(isTraceEnabled)
            .overrideStackTraceEnabled(isStackTraceEnabled);
  }

  /**
   * {@inheritDoc}
   *
   * <p>A constant trace enabled/disabled state is always used as well as a constant stack trace
   * enabled state.
   */
  @Override
  public TraceOptions create() {
    return traceOptions;
  }

  /**
   * {@inheritDoc}
   *
   * <p>The given previous {@link TraceOptions} are returned unchanged.
   */
  @Override
  public TraceOptions create(TraceOptions previousTraceOptions) {
    // No null check is made, so a null previous value comes back as null.
    return previousTraceOptions;
  }
}
