/*
 * Writes badge counts into the Samsung launcher's badge content provider. applyBadge queries the
 * rows for the app's package and updates the count on each row by its _id. It inserts a new row
 * with package, class and count only if no existing row carries the launch class. The cursor is
 * closed in the finally block on every path. The handler is offered only below Lollipop and only
 * for two Samsung launcher packages.
 */
package cn.com.gf.badge.vendor;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import cn.com.gf.badge.BadgeHandler;

import java.util.Arrays;
import java.util.List;

public class SamsungBadgeHandler extends BadgeHandler {
    private static final Uri notifyUri = Uri.parse("content://com.sec.badge/apps?notify=true");
    private static final String[] projection = new String[] {"_id", "class"};

    @Override
    public void applyBadge(Context ctx, ComponentName cn, int badgeCount) {
        Cursor cursor = null;
        ContentResolver res = ctx.getContentResolver();
        try
        {
            cursor = res.query(notifyUri, projection, "package=?", new String[] { cn.getPackageName() }, null);
            if (cursor != null)
            {
                String launchClass = cn.getClassName();
                boolean found = false;
                while (cursor.moveToNext())
                {
                    int id = cursor.getInt(0);
                    ContentValues values = buildValues(cn, badgeCount, false);
                    // Every row for the package is updated, including rows for other classes, so
                    // all of them show the same count.
                    res.update(notifyUri, values, "_id=?", new String[] { String.valueOf(id) });
                    String currentClass = cursor.getString(cursor.getColumnIndex("class"));
                    // Only a row for the launch class counts as found. For example, with rows for
                    // classes A and B and launch class C, both rows are updated and a third row
                    // for C is inserted.
                    if (launchClass.equals(currentClass))
                        found = true;
                }
                if (!found)
                {
                    ContentValues values = buildValues(cn, badgeCount, true);
                    res.insert(notifyUri, values);
                }
            }
        }
        catch (Exception e)
        {
            // Failures of the launcher's badge provider are ignored.
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * getExtra adds the package and class columns that an inserted row needs; updates select the
     * row by _id and change only badgecount.
     */
    private ContentValues buildValues(ComponentName cn, int badgeCount, boolean getExtra) {
        ContentValues cv = new ContentValues();
        if(getExtra){
            cv.put("package", cn.getPackageName());
            cv.put("class", cn.getClassName());
        }
        cv.put("badgecount", badgeCount);
        return cv;
    }

    @Override
    public boolean supportsLauncher(String packageName) {

        // On API level 21 and above this returns false for every package, so BadgeService moves on
        // to the next handler in its list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        List<String> candidates = Arrays.asList("com.sec.android.app.launcher",
                "com.sec.android.app.twlauncher");
        return candidates.contains(packageName);
    }
}
