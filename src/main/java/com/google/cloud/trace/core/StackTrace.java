package com.google.cloud.trace.core;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/** Represents a stack trace that is associated to a span. */
public class StackTrace {

  /** Returns a new builder that can be used to build a {@link StackTrace}. */
  public static Builder builder() {
    return new Builder();
  }

  /** A builder for {@link StackTrace}. */
  public static class Builder {
    /**
     * Frames keep the order they were added in.
     */
    private final ArrayList<StackFrame> stackFrames;

    private Builder() {
      stackFrames = new ArrayList<>();
    }

    /** Adds a new {@link StackFrame} to the builder. */
    public Builder add(
        String className,
        String methodName,
        String fileName,
        Integer lineNumber,
        Integer columnNumber) {
      stackFrames.add(
          new StackFrame(className, methodName, fileName, lineNumber, columnNumber));
      return this;
    }

    /** Builds the {@link StackTrace} from this builder. */
    public StackTrace build() {
      // Copies the frames, so later add calls on this builder do not change a trace that was
      // already built.
      return new StackTrace(ImmutableList.copyOf(stackFrames));
    }
  }

  private final ImmutableList<StackFrame> stackFrames;

  private StackTrace(ImmutableList<StackFrame> stackFrames) {
    this.stackFrames = stackFrames;
  }

  /**
   * The list is immutable; callers cannot add or remove frames.
   */
  public List<StackFrame> getStackFrames() {
    return stackFrames;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("stackFrames", stackFrames).toString();
  }
}
