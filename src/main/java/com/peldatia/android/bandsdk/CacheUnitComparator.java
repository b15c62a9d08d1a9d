/*
 * Orders cache units with more band keys first, breaking ties by ascending member count, so units
 * with the most merged bands come first.
 */
package com.peldatia.android.bandsdk;

import java.util.Comparator;

final class CacheUnitComparator implements Comparator<BandCacheUnit> {

    @Override
    public final int compare(BandCacheUnit lhs, BandCacheUnit rhs) {
        if (lhs.bandKeys.size() != rhs.bandKeys.size()) {    
            return -(lhs.bandKeys.size() - rhs.bandKeys.size());
        } else {
            return lhs.memberCount - rhs.memberCount;
        }
    }

}
