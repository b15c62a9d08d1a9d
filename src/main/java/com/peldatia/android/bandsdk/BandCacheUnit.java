/*
 * Holds the band keys fetched together in one member request, their summed member count, and
 * whether the unit already exceeds the per-request member cap.
 */
package com.peldatia.android.bandsdk;

import java.util.ArrayList;
import java.util.List;

final class BandCacheUnit {

    List<String> bandKeys;

    int memberCount;

    boolean full;

    BandCacheUnit() {
        this.bandKeys = new ArrayList<String>();
        memberCount = 0;
        full = false;
    }

    @Override
    public final String toString() {
        return "BandCacheUnit [bandKeyList=" + bandKeys + ", memberCount=" + memberCount
                + ", isFull=" + full + "]";
    }

}
