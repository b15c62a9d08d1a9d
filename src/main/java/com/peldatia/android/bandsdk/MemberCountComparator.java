package com.peldatia.android.bandsdk;

import java.util.Comparator;

final class MemberCountComparator implements Comparator {

    @Override
    public final int compare(Object lhs, Object rhs) {
        BandCacheUnit bandOb1 = (BandCacheUnit) lhs;
        BandCacheUnit bandOb2 = (BandCacheUnit) rhs;
        // Ascending by member count. Subtraction is enough because counts are non-negative.
        return bandOb1.memberCount - bandOb2.memberCount;
    }

}
