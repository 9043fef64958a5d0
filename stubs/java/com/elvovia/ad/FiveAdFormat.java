// Stand-in for the Five ad SDK's com.elvovia.ad.FiveAdFormat (an ad network that cannot run here).
package com.elvovia.ad;

public enum FiveAdFormat {
    CUSTOM_LAYOUT
}
