// Stand-in for the nend AdMob mediation adapter's com.google.ads.mediation.nend.NendAdapter (not served
// by any Maven registry). Only named as the network whose extras an AdRequest carries; no ad is ever
// requested from nend here.
package com.google.ads.mediation.nend;

public class NendAdapter {
    public enum InterstitialType {
        TYPE_VIDEO
    }
}
