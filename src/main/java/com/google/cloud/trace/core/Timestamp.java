package com.google.cloud.trace.core;

/**
 * Represents an instant in time as seconds and nanoseconds.
 */
public interface Timestamp {

  /**
   * Gets the number of seconds represented by this timestamp.
   *
   * @return the number of seconds
   */
  long getSeconds();

  /**
   * Gets the number of nanoseconds represented by this timestamp.
   *
   * @return the number of nano seconds
   */
  int getNanos();
}
