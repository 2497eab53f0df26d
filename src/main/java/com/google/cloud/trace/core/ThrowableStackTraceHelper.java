package com.google.cloud.trace.core;

/** A helper class for generating {@link StackTrace}s from {@link Throwable} objects. */
public class ThrowableStackTraceHelper {

  /**
   * Creates a new {@link StackTrace.Builder} and adds frames from the current stack segment of the
   * {@link Throwable} instance.
   */
  public static StackTrace.Builder createBuilder(Throwable throwable) {
    return addFrames(StackTrace.builder(), throwable);
  }

  /**
   * Adds stack frames to an existing {@link StackTrace.Builder} from the current stack segment of a
   * {@link Throwable} instance.
   */
  public static StackTrace.Builder addFrames(StackTrace.Builder builder, Throwable throwable) {
    // Only this throwable's own frames are added, innermost call first; causes and suppressed
    // throwables are not followed, and an empty trace adds nothing.
    for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
      // A negative line number means none is known (-2 marks a native method), so it is stored as
      // null rather than as a number.
      Integer lineNumber =
          stackTraceElement.getLineNumber() < 0 ? null : stackTraceElement.getLineNumber();
      // StackTraceElement has no column, so the column is always null.
      builder.add(
          stackTraceElement.getClassName(),
          stackTraceElement.getMethodName(),
          stackTraceElement.getFileName(),
          lineNumber,
          null);
    }
    return builder;
  }
}
