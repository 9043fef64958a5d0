package com.zalvaza.himabu.search.ranking;

/**
 * Switch lookup table for ranking types.
 */
public final class SearchRankingUserLevelMap {
    /**
     * Indexed by RankingType ordinal. ROOKIE, MIDDLE and ALL_TIME map to 1, 2 and 3. Any other
     * ranking type reads 0 and matches no case.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType = new int[SearchRankingUserFragment.RankingType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType[SearchRankingUserFragment.RankingType.ROOKIE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType[SearchRankingUserFragment.RankingType.MIDDLE.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType[SearchRankingUserFragment.RankingType.ALL_TIME.ordinal()] = 3;
    }
}
