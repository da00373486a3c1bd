/*
 * In-memory string settings that record which keys changed since the last poll. put stores,
 * replaces or removes a value (a null value removes the key) and marks the key only when the
 * stored value really differs; the typed overloads store booleans and ints in their string form.
 * Getters parse on read and fall back to the given default, and pollChanges hands out the pending
 * changes once and then resets the record.
 */
package cn.com.gf.push.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConfigStore {
    private Map<String, String> values = new HashMap<>();
    /**
     * Keys that were added, replaced or removed since the last pollChanges; a removed key stays
     * here even though it is gone from values.
     */
    private Set<String> changedKeys = new HashSet<>();

    public void putAll(Map<String, String> valueMap) {
        if (valueMap != null) {
            for (String key : valueMap.keySet()) {
                put(key, valueMap.get(key));
            }
        }
    }

    public void put(String key, String value) {
        String oldValue = this.values.get(key);
        // Only real changes are marked: absent to value, value to absent, or one value to a
        // different one; putting the same value, or null over an absent key, leaves changedKeys
        // untouched.
        if (oldValue == null && value != null) {
            this.values.put(key, value);
            changedKeys.add(key);
        } else if (oldValue != null && value == null) {
            this.values.remove(key);
            changedKeys.add(key);
        } else if (oldValue != null || value != null) {
            if (value != null && !value.equals(oldValue)) {
                this.values.put(key, value);
                changedKeys.add(key);
            }
        }
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = this.values.get(key);
        // Empty or "null" stored text gives the default; any other text is true only if it equals
        // "true" ignoring case, so "yes" reads as false.
        if (!CommonUtil.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        } else {
            return defValue;
        }
    }

    public int getInt(String key, int defValue) {
        String value = this.values.get(key);
        if (!CommonUtil.isEmpty(value)) {
            try {
                // Text that isn't a valid int, such as "12a", throws here and falls through to the
                // default.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return defValue;
    }

    public String getString(String key, String defValue) {
        String value = this.values.get(key);
        if (!CommonUtil.isEmpty(value)) {
            return value;
        } else {
            return defValue;
        }
    }

    public Map<String, String> pollChanges() {
        Map<String, String> changes = null;
        // Returns null, not an empty map, when nothing changed.
        if (!this.changedKeys.isEmpty()) {
            changes = new HashMap<>();
            for (String key : changedKeys) {
                // Removed keys map to null, which lets a caller tell a removal from an update.
                changes.put(key, values.get(key));
            }
            changedKeys.clear();
        }
        return changes;
    }
}
