/*
 * Sorts track points by passing each pair to TwTrackStore.compareByTime, so the ordering is
 * exactly that method's.
 */
package com.raldero.timeweave;

import java.util.Comparator;

/** Orders track points via TwTrackStore.compareByTime(). */
public final class PointComparator implements Comparator<TwTrackStore.Point> {
    @Override
    public final int compare(final TwTrackStore.Point a, final TwTrackStore.Point b) {
        return TwTrackStore.compareByTime(a, b);
    }
}
