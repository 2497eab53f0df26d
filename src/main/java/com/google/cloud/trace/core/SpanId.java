package com.google.cloud.trace.core;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.UnsignedLongs;

import java.util.Objects;

/**
 * Represents the 64-bit ID of a single span.
 */
public class SpanId {

  /**
   * Zero is the one reserved invalid ID; isValid treats every other value, negatives included, as
   * valid.
   */
  private static final SpanId invalid = new SpanId(0L);

  /** An invalid span ID. */
  public static SpanId invalid() {
    return invalid;
  }

  private final long spanId;

  public SpanId(long spanId) {
    this.spanId = spanId;
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof SpanId)) {
      return false;
    }
    SpanId other = (SpanId) object;
    return this.spanId == other.spanId;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(spanId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("spanId", getApiString()).toString();
  }

  public boolean isValid() {
    return spanId != 0;
  }

  public long getSpanId() {
    return spanId;
  }

  /**
   * The ID of the span represented as an unsigned decimal string.
   */
  public String getApiString() {
    // Printed unsigned so IDs with the top bit set stay positive, e.g. -1L becomes
    // "18446744073709551615".
    return UnsignedLongs.toString(spanId);
  }
}
