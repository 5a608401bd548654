/*
 * A string-keyed HashMap with lenient typed getters: each fetches the raw value, accepts a few
 * likely types, and gives null or the caller's default for anything else. Numbers and numeric
 * strings convert to Integer or Float, nested maps come back wrapped as ExtraMap, and lists come
 * back as arrays. Model classes extend it and add named getters over these reads.
 */
package o4;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A struct of the server's XML-RPC answers (and of the app's own data), with typed reads.
 * A read of an absent key, or of a value of another type, gives null or the default.
 */
public class ExtraMap extends HashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    public ExtraMap() {
        super();
    }

    /**
     * Copies the entries once, and a null map gives an empty one; later changes to the source are
     * not seen.
     */
    public ExtraMap(Map<String, ?> map) {
        super();
        if (map != null) {
            putAll(map);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        // Any non-null value turns into text through toString, so a number 12 reads as "12".
        return value == null ? null : value.toString();
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Fractions are cut, not rounded: 3.9 gives 3. A string such as " 42 " gives 42, while "4.2"
     * or "" give null.
     */
    public Integer getInteger(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public int getInt(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Accepts a decimal comma: " 2,50" reads as 2.5.
     */
    public Float getFloat(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.valueOf(((String) value).trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Non-zero numbers are true; strings accept true or false in any letter case, or 1 or 0;
     * anything else, such as "yes", gives the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 0.5 reads as false.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    public Object[] getArray(String key) {
        Object value = get(key);
        // An Object[] is returned as is, so writing into it changes the stored value, while a List
        // is copied into a new array.
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        if (value instanceof List) {
            return ((List<?>) value).toArray();
        }
        return null;
    }

    public Object[] getArray(String key, Object[] defaultValue) {
        Object[] value = getArray(key);
        return value == null ? defaultValue : value;
    }

    @SuppressWarnings("unchecked")
    public ExtraMap getMap(String key) {
        Object value = get(key);
        if (value instanceof ExtraMap) {
            return (ExtraMap) value;
        }
        if (value instanceof Map) {
            return new ExtraMap((Map<String, ?>) value);
        }
        return null;
    }

    public byte[] getBytes(String key) {
        Object value = get(key);
        // Only a real byte[] counts; text is not decoded.
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public Serializable getObject(String key) {
        Object value = get(key);
        // Strings, numbers and dates pass as Serializable; other objects give null.
        return value instanceof Serializable ? (Serializable) value : null;
    }

    /** For the models: the date under key, or null when absent or not a date. */
    protected Date getDateValue(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }
}
