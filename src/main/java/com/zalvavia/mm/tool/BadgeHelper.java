/*
 * Sets the launcher icon badge through ShortcutBadger, clamping negative counts to zero and
 * swallowing any failure.
 */
package com.zalvavia.mm.tool;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeHelper {
    public static void updateBadge(Context context, int count) {
        try {
            ShortcutBadger.applyCount(context, Math.max(0, count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
