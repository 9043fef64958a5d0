package com.zalvaza.himabu.search.ranking;

/**
 * Switch lookup table for ranking types.
 */
public final class SearchRankingUserLevelMap {
    /**
     * Indexed by Mode ordinal. ROOKIE, MIDDLE and ALL_TIME map to 1, 2 and 3. Any other
     * ranking type reads 0 and matches no case.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType = new int[SearchRankingUserFragment.Mode.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType[SearchRankingUserFragment.Mode.ROOKIE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType[SearchRankingUserFragment.Mode.MIDDLE.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$search$ranking$SearchRankingUserFragment$RankingType[SearchRankingUserFragment.Mode.ALL_TIME.ordinal()] = 3;
    }
}
