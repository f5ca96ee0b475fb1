package com.raldero.timeweave;

import java.util.Comparator;

/** Orders track points via TwTrackStore.compareByTime(). */
public final class PointComparator implements Comparator {
    @Override
    public final int compare(final Object a, final Object b) {
        // Raw Comparator: any element that is not a Point throws ClassCastException.
        return TwTrackStore.compareByTime((TwTrackStore.Point) a, (TwTrackStore.Point) b);
    }
}
