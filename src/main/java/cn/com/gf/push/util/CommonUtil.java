/*
 * Static helpers for the push code: string checks that treat null, blank and the text "null"
 * alike, format checks for UUIDs, host:port addresses and identifiers, and lookups of device and
 * app data. getSystemProperties runs the getprop command and keeps only ro.* properties,
 * getMetaDataStrings reads the app's manifest meta-data, and getDeviceId logs through LogUtil and
 * falls back to a random UUID, so it never returns an empty id. The methods share no state; the
 * log tag is the only field.
 */
package cn.com.gf.push.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class CommonUtil {

    private static String TAG = "Common";

    static public boolean isEmpty(String s) {
        // Whitespace-only text and the exact text "null" in any letter case also count as empty,
        // so "  " and "NULL" are empty while " null " is not, because the "null" test is made on
        // the untrimmed string.
        return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s);
    }

    static public boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Null-aware equality: two nulls are equal, a null and a non-null never are, and the
     * comparison is case-sensitive.
     */
    static public boolean isEqual(String a, String b) {
        if (a != null && b != null) {
            return a.equals(b);
        } else if (a == null && b == null) {
            return true;
        } else {
            return false;
        }
    }

    static public boolean isNotEqual(String a, String b) {
        return !isEqual(a, b);
    }

    // lower-case hex digits in the 8-4-4-4-12 layout
    static public boolean isUuid(String s) {
        // The loop breaks at the first bad character, so idx reaches 36 only when every position
        // passed; an upper-case 'A' anywhere, or a letter where a dash belongs, stops it early and
        // the result stays false.
        boolean result = false;
        if (s != null && s.length() == 36) {
            int idx = 0;
            for (idx = 0; idx < 36; idx ++) {
                char c = s.charAt(idx);
                if (idx == 8 || idx == 13 || idx == 18 || idx == 23) {
                    if (c != '-') {
                        break;
                    }
                } else {
                    if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                        break;
                    }
                }
            }
            result = idx == 36;
        }
        return result;
    }

    static public Map<String, String> getSystemProperties() {
        Map<String, String> props = new HashMap<String, String>();
        Process process = null;
        try {
            // Runs the shell getprop command, whose output lines look like "[key]: [value]".
            process = Runtime.getRuntime().exec("getprop");
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String line = null;

            // Only keys starting with "ro." are kept; the greedy .* makes the second group the
            // text inside the last bracket pair, so "[ro.product.model]: [X1]" maps
            // ro.product.model to X1, and lines that don't match are skipped.
            Pattern p = Pattern.compile("\\[(ro\\.[a-zA-Z0-9\\.]*)\\].*\\[(.*)\\]");
            while ((line = br.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    props.put(m.group(1), m.group(2));
                }
            }
            br.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // destroy() also closes the process's streams.
            if (process != null)
                process.destroy();
        }
        return props;
    }

    static public Map<String, String> getMetaDataStrings(Context context) {
        Map<String, String> metaStrings = new HashMap<>();
        String value = "";
        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is needed for ai.metaData to be filled in at all.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data.
            Bundle metaDatas = ai.metaData != null ? ai.metaData : new Bundle();
            Iterator<String> iter = metaDatas.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                Object obj = metaDatas.get(key);
                // Non-string meta-data values such as numbers or booleans become "" and so never
                // pass the prefix test below.
                if (obj instanceof String) {
                    value = (String)obj;
                } else {
                    value = "";
                }
                // Only values beginning with "string/" are kept, with that 7-character prefix cut
                // off: "string/app_key" is stored as "app_key".
                if (value.indexOf("string/") == 0) {
                    metaStrings.put(key, value.substring(7));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found the map is still empty at this point, so an empty map
            // is returned.
            e.printStackTrace();
        }
        return metaStrings;
    }

    static public String getDeviceId(Context context) {
        boolean permitted = true;
        // Runtime permission checks exist only from Android 6.0 (M); on older releases permitted
        // stays true and the read is simply attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
                LogUtil.Debug(TAG, "%s read phone state permission not granted", context.getPackageName());
            }
        }

        String deviceId = null;
        if (permitted) {
            try {
                // Any failure here, including a SecurityException or a missing telephony service,
                // is logged and leaves deviceId null so the UUID fallback below runs.
                deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                LogUtil.Debug(TAG, "deviceid from deviceid");
            } catch (Exception e) {
                LogUtil.Warning("Common", "get device error: " + e.getMessage());
            }
        }

        // A null, blank or "null" id is replaced by a random UUID, which differs on each call, so
        // the result is not stable across calls in that case.
        if (isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            LogUtil.Debug(TAG, "deviceid from uuid");
        }
        return deviceId;
    }

    static public boolean isValidAddress(String address) {
        boolean result = false;
        if (address != null && address.length() > 7) {
            String [] parts = address.split(":");
            if (parts.length == 2) {
                int port = 0;
                try {
                    // A non-numeric port throws and is swallowed below, leaving result false;
                    // accepted ports are 1 to 65535.
                    port = Integer.parseInt(parts[1]);
                    if (port > 0 && port < 65536) {
                        String addr = parts[0];
                        // The host part only has to be longer than 3 characters; its content is
                        // not checked.
                        if (addr != null && addr.length() > 3) {
                            result = true;
                        }
                    }
                } catch(Exception e) {
                }
            }
        }
        return result;
    }

    static public boolean isValidIdentifier(String id) {
        boolean result = false;
        // Identifiers must be 4 to 64 characters long.
        if (id != null && id.length() > 3 && id.length() <= 64) {
            // The do/while(false) serves as a breakable block: any break skips setting result to
            // true.
            do {
                int idx = 0;
                char freeChars [] = {':', '_', '-', '+'};
                int freeLen = freeChars.length;
                for (idx = 0; idx < id.length(); idx ++) {
                    char ch = id.charAt(idx);
                    boolean inring = false;
                    if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                        inring = true;
                    }

                    for (int f = 0; f < freeLen; f ++) {
                        if (ch == freeChars[f]) {
                            inring = true;
                            break;
                        }
                    }

                    if (!inring) {
                        break;
                    }
                }

                // The scan only exits early on a character outside letters, digits and : _ - +, so
                // an idx short of the length means rejection; "dev 01" stops at the space, index
                // 3.
                if (idx < id.length()) {
                    break;
                }

                result = true;
            } while (false);
        }
        return result;
    }
}
