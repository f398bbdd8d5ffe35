// Stand-in for Google Mobile Ads' AdMobAdapter: only names the network whose extras an AdRequest carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
