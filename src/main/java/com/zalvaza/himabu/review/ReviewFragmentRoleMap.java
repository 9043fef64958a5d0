package com.zalvaza.himabu.review;

/**
 * Switch lookup table for review states.
 */
public final class ReviewFragmentRoleMap {
    /**
     * SELF maps to 1 and PENDING to 2. Any other ReviewState reads 0 and matches no case.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$review$ReviewFragment$ReviewState = new int[ReviewFragment.ReviewState.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$review$ReviewFragment$ReviewState[ReviewFragment.ReviewState.SELF.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$review$ReviewFragment$ReviewState[ReviewFragment.ReviewState.PENDING.ordinal()] = 2;
    }
}
