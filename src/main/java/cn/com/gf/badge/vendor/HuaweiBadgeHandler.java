/*
 * Sets the badge on the Huawei launcher by calling the "change_badge" method of that launcher's
 * badge content provider with a bundle of package, launch class and count. This handler is chosen
 * only when the home launcher package is exactly com.huawei.android.launcher.
 */
package cn.com.gf.badge.vendor;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import cn.com.gf.badge.BadgeHandler;

import java.util.Arrays;
import java.util.List;

public class HuaweiBadgeHandler extends BadgeHandler {
    private static final Uri providerUri =
            Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    @Override
    public void applyBadge(Context ctx, ComponentName cn, int badgeCount) {
        Bundle extra = new Bundle();
        // The package comes from the calling context, while the class comes from the launch
        // component passed in.
        extra.putString("package", ctx.getPackageName());
        extra.putString("class", cn.getClassName());
        extra.putInt("badgenumber", badgeCount);
        try
        {
            ctx.getContentResolver().call(providerUri, "change_badge", null, extra);
        }
        catch (Exception e)
        {
            // Failures of the launcher's badge provider are ignored.
        }
    }

    @Override
    public boolean supportsLauncher(String packageName) {
        List<String> candidates = Arrays.asList("com.huawei.android.launcher");
        return candidates.contains(packageName);
    }
}
