/*
 * Holds the choice of push-server host and a set of per-feature on/off flags, both updated from a
 * JSON config string. The constructor and setMode pick a built-in host list (dev or production)
 * and clear any earlier host list and current host. parseConfig may then install a server-supplied
 * host list and flags, and it reports whether the host in use has dropped out of that list.
 * nextHost picks a random host from the server list if one is set, otherwise from the built-in
 * list for the mode, and avoids repeating the current host when another is available.
 */
package cn.com.gf.push.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.gf.push.util.CommonUtil;

/**
 * PNS配置管理模块
 */
public class PnsConfig {
    /**
     * Used by nextHost when mode is not 1 and no server host list is set.
     */
    private final String[] devHosts  = {"tcp://pns1-dev.pushhost.example:8088"};
    /**
     * Used by nextHost when mode is 1 and no server host list is set.
     */
    private final String[] prodHosts = {
            "tcp://pns1.pushhost.example:80",
            "tcp://pns2.pushhost.example:80",
            "tcp://pns3.pushhost.example:80",
            "tcp://pns4.pushhost.example:80"
    };
    /**
     * Server-supplied hosts from parseConfig; null until a config gives at least one valid
     * address, and reset to null by setMode.
     */
    private List<String> pnsHosts = null;
    /**
     * Last host returned by nextHost; parseConfig compares against it to decide whether a
     * reconnect is needed.
     */
    private String       currentHost = null;

    /**
     * Each flag is an int taken from the config and counts as enabled when its value is 1 or more,
     * so 0 or a negative value turns it off.
     */
    int  hwEnabled   = 1;
    int  xmEnabled   = 1;
    int  mzEnabled   = 1;
    int  locEnabled  = 0;
    int  badgeEnabled = 1;
    int  mode        = 0;       // 0: dev, 1: production
    int  soundEnabled = 1;
    int  vibrateEnabled = 1;

    public PnsConfig(int _mode) {
        setMode(_mode);
    }

    public void setMode(int _mode) {
        mode = _mode;
        // Clearing both stops a host list and current host from an earlier config carrying across
        // a mode change, so nextHost falls back to the built-in list.
        pnsHosts = null;
        currentHost = null;
    }

    public int getMode() {
        return mode;
    }

    public boolean isXmEnabled() {
        return xmEnabled >= 1;
    }

    public boolean isMzEnabled() {
        return mzEnabled >= 1;
    }

    public boolean isHwEnabled() {
        return hwEnabled >= 1;
    }

    public boolean isLocEnabled() {
        return locEnabled >= 1;
    }

    public boolean isSoundEnabled() {
        return soundEnabled >= 1;
    }

    public boolean isVibrateEnabled(){
        return vibrateEnabled >= 1;
    }

    /**
     * @return 是否需要重连
     */
    public boolean parseConfig(String cfg) {
        try {
            JSONObject  json = new JSONObject(cfg);

            // Keys not matched below are ignored, and each recognised key overwrites only its own
            // field.
            for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
                String key = iterator.next();

                if ("pnshost".equals(key)) {
                    // A JSONException from here or any later key ends parsing, and fields already
                    // set keep their new values.
                    JSONArray   tmpList = json.getJSONArray(key);
                    // The set drops duplicate entries, and the resulting list does not keep the
                    // order of the JSON array.
                    Set<String> tmpSet = new HashSet<>(tmpList.length());
                    for (int i = 0; i < tmpList.length(); ++i) {
                        String s = (String) tmpList.get(i);
                        if (CommonUtil.isValidAddress(s)) {
                            tmpSet.add(s);
                        }
                    }
                    // If no entry is a valid address, the previous host list stays in place.
                    if (tmpSet.size() > 0) {
                        pnsHosts = new ArrayList<>(tmpSet);
                    }
                } else if ("hw".equals(key)) {
                    // optInt keeps the current value when the entry cannot be read as a number.
                    hwEnabled = json.optInt(key, hwEnabled);
                } else if ("xm".equals(key)) {
                    xmEnabled = json.optInt(key, xmEnabled);
                } else if ("mz".equals(key)) {
                    mzEnabled = json.optInt(key, mzEnabled);
                } else if ("loc".equals(key)) {
                    locEnabled = json.optInt(key, locEnabled);
                } else if ("badge".equals(key)) {
                    // badge enable
                    badgeEnabled = json.optInt(key, badgeEnabled);
                } else if ("sound".equals(key)) {
                    // sound enable
                    soundEnabled = json.optInt(key, soundEnabled);
                } else if("vibrate".equals(key)){
                    // vibrate
                    vibrateEnabled = json.optInt(key, vibrateEnabled);
                }
            }
        } catch (JSONException ignored) {
        }

        // A reconnect is signalled only when a server host list exists, a host is in use, and that
        // host is missing from the list. For example, with current host A, a new list [B, C]
        // returns true and [A, B] returns false. A malformed config still reaches this check.
        if (pnsHosts != null && pnsHosts.size() > 0 && CommonUtil.isNotEmpty(currentHost)) {
            return !pnsHosts.contains(currentHost);
        }

        return false;
    }

    /**
     * 通过随机获取一个主机配置，可以获取多个均衡的连接
     */
    public String nextHost() {
        // All three branches share one scheme: pick a random index, and if that host equals the
        // current one (ignoring case), step to the next index and wrap at the end. With four
        // hosts, a current host at index 3 and a draw of 3, the index becomes 4 % 4 = 0. With a
        // single host, the same host comes back.
        if (pnsHosts != null && pnsHosts.size() > 0) {
            // nextInt(n) already yields 0..n-1, so the clamp leaves the index unchanged.
            int idx = Math.max(0, Math.min(pnsHosts.size() - 1, new Random().nextInt(pnsHosts.size())));
            if (pnsHosts.get(idx).equalsIgnoreCase(currentHost)) {
                idx++;
                idx =  idx % pnsHosts.size();
                idx = Math.max(0, Math.min(pnsHosts.size() - 1, idx));
                currentHost = pnsHosts.get(idx);
            } else {
                currentHost = pnsHosts.get(idx);
            }
        } else if (mode == 1) {
            int idx = Math.max(0, Math.min(prodHosts.length - 1, new Random().nextInt(prodHosts.length)));
            if (prodHosts[idx].equalsIgnoreCase(currentHost)) {
                idx++;
                idx = idx % prodHosts.length;
                idx = Math.max(0, Math.min(prodHosts.length - 1, idx));
                currentHost = prodHosts[idx];
            } else {
                currentHost = prodHosts[idx];
            }
        } else {
            int idx = Math.max(0, Math.min(devHosts.length -1, new Random().nextInt(devHosts.length)));
            if (devHosts[idx].equalsIgnoreCase(currentHost)) {
                idx++;
                idx = idx % devHosts.length;
                idx = Math.max(0, Math.min(devHosts.length - 1, idx));
                currentHost = devHosts[idx];
            } else {
                currentHost = devHosts[idx];
            }
        }

        // Kept as currentHost so the next call and parseConfig can compare against it.
        return currentHost;
    }
}
