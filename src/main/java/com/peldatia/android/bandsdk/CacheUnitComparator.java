package com.peldatia.android.bandsdk;

import java.util.Comparator;

final class CacheUnitComparator implements Comparator {

    @Override
    public final int compare(Object lhs, Object rhs) {
        BandCacheUnit bandOb1 = (BandCacheUnit) lhs;
        BandCacheUnit bandOb2 = (BandCacheUnit) rhs;
        if (bandOb1.bandKeys.size() != bandOb2.bandKeys.size()) {    
            // The negation gives descending order of key count. Ties are broken by ascending
            // member count.
            return -(bandOb1.bandKeys.size() - bandOb2.bandKeys.size());
        } else {
            return bandOb1.memberCount - bandOb2.memberCount;
        }
    }

}
