// Stand-in for the R class of MoPub's com.mopub.mobileads package. The project reads only
// R.attr.selectableItemBackground, which MoPub re-exports from appcompat, so it points there.
package com.mopub.mobileads;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int selectableItemBackground = androidx.appcompat.R.attr.selectableItemBackground;

        private attr() {
        }
    }
}
