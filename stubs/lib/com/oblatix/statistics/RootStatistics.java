// Stand-in for the native stream library's play statistics (a device part, not served): the field
// the SDK reads.
package com.oblatix.statistics;

public class RootStatistics {
    /** How the first frame arrived (0 direct, 1 relay, ...); -1 before any. */
    public int mFirstVIA_OK = -1;
}
