/*
 * Orders cache units by ascending member count; splitBandUnits uses it to sort small bands.
 */
package com.peldatia.android.bandsdk;

import java.util.Comparator;

final class MemberCountComparator implements Comparator<BandCacheUnit> {

    @Override
    public final int compare(BandCacheUnit lhs, BandCacheUnit rhs) {
        return lhs.memberCount - rhs.memberCount;
    }

}
