// Stand-in for the Umeng analytics SDK's MobclickAgent, with only the members this app calls.
// Page statistics go nowhere.
package com.umeng.analytics;

public class MobclickAgent {
    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
