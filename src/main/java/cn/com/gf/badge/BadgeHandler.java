package cn.com.gf.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Default badge handler: broadcasts the count for any launcher. It is also the fallback that
 * BadgeService picks when no vendor handler matches.
 */
public class BadgeHandler {
    // Override this in a sub-class to set the badge count for specific launchers.
    public void applyBadge(Context ctx, ComponentName cn, int badgeCount) {
        // The broadcast carries the count plus the package and class of the app's launcher
        // activity, so a launcher can find the matching icon.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", cn.getPackageName());
        intent.putExtra("badge_count_class_name", cn.getClassName());
        // The broadcast is sent only if some receiver resolves the intent; otherwise this call
        // does nothing.
        if (BroadcastUtil.hasBroadcastReceiver(ctx, intent))
            ctx.sendBroadcast(intent);
    }

    // Return whether the specified package is supported by this handler (override
    // in a sub-class).
    public boolean supportsLauncher(String packageName) {
        return true;
    }

    public String getHandlerName(){
        return getClass().getName();
    }
}
