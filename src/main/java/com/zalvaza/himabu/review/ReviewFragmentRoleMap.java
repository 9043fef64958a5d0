package com.zalvaza.himabu.review;

/**
 * Switch lookup table for review states.
 */
public final class ReviewFragmentRoleMap {
    /**
     * SELF maps to 1 and PENDING to 2. Any other ReviewType reads 0 and matches no case.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$review$ReviewFragment$ReviewState = new int[ReviewFragment.ReviewType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$review$ReviewFragment$ReviewState[ReviewFragment.ReviewType.SELF.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$review$ReviewFragment$ReviewState[ReviewFragment.ReviewType.PENDING.ordinal()] = 2;
    }
}
