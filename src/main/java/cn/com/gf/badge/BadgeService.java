/*
 * Chooses one badge handler for the device's home launcher and passes badge counts to it. The
 * static block builds the ordered handler list. On first use, updateBadge runs initLauncher, which
 * looks up the app's launch component and the default home activity, then picks the first handler
 * whose supportsLauncher accepts that launcher's package. The handler and component stay in static
 * fields for later calls; if the lookup fails, initialized stays false and the next updateBadge
 * tries again.
 */
package cn.com.gf.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import cn.com.gf.badge.vendor.HuaweiBadgeHandler;
import cn.com.gf.badge.vendor.SamsungBadgeHandler;
import cn.com.gf.push.util.LogUtil;

import java.util.LinkedList;

public final class BadgeService {
    private static final LinkedList<BadgeHandler> handlers = new LinkedList<BadgeHandler>();
    private static boolean initialized = false;

    private static BadgeHandler activeHandler = null;
    private static ComponentName launcherComponent = null;

    // Register built-in handlers here.
    static {
        // First add the vendor-specific handlers, that way the last handler in the list will
        // be the fallback handler that simply sends out a broadcast.
        handlers.add(new HuaweiBadgeHandler());
        handlers.add(new SamsungBadgeHandler());

        // The base handler's supportsLauncher accepts any package, so once the home activity
        // resolves the loop always ends with a handler chosen.
        handlers.add(new BadgeHandler());
    }

    public static void updateBadge(Context ctx, int badgeCount) {
        if (!initialized)
            initLauncher(ctx);
        // activeHandler is still null when initialization failed, and the count is then dropped
        // without error.
        if (activeHandler != null)
            activeHandler.applyBadge(ctx, launcherComponent, badgeCount);
    }

    private static void initLauncher(Context ctx) {
        PackageManager pm = ctx.getPackageManager();

        Intent launchIntent = pm.getLaunchIntentForPackage(ctx.getPackageName());

        if (launchIntent == null) {
           LogUtil.Warning("BadgeService", "Unable to find launch intent for package "+ctx.getPackageName());
        } else {
            launcherComponent = launchIntent.getComponent();

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // A home activity whose class name contains "resolver" is not taken as a launcher, so
            // nothing is chosen and initialization is retried on the next call.
            if (resolveInfo != null &&
                !resolveInfo.activityInfo.name.toLowerCase().contains("resolver")) {
                String launcher = resolveInfo.activityInfo.packageName;
                for (BadgeHandler handler : handlers)
                    if (handler != null && handler.supportsLauncher(launcher)) {
                        activeHandler = handler;
                        break;
                    }
                LogUtil.Info("BadgeService", "launcher:%s, select: %s", launcher, activeHandler.getHandlerName());
                initialized = true;
            }
        }
    }
}
