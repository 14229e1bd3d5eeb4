/*
 * Turns a class's public static int fields whose names start with a prefix into a lookup from
 * value to name, with the prefix removed.
 */
package com.motorola.motocare.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.TreeMap;

public final class ReflectionUtils {
    private static final String TAG = "MC_" + ReflectionUtils.class.getSimpleName();

    public static final class IntegerReflectionMapper {
        private final TreeMap<Integer, String> mMap;

        /**
         * getFields covers public fields, inherited ones included. A field that fails to read is
         * logged and skipped, and for two fields with the same value the one read last wins. For
         * STATE_IDLE = 0 and prefix "STATE_", map(0) gives "IDLE".
         */
        public IntegerReflectionMapper(Class<?> classObject, String prefix) {
            mMap = new TreeMap<Integer, String>();
            int prefixLen = prefix.length();

            for (Field field : classObject.getFields()) {
                try {
                    if (!field.getType().equals(int.class)) continue;
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers)) continue;
                    String nameValue = field.getName();
                    if (nameValue == null || !nameValue.startsWith(prefix)) continue;
                    int numberValue = field.getInt(null);
                    mMap.put(numberValue, nameValue.substring(prefixLen));
                } catch (Exception e) {
                    Log.e(TAG, "Loading " + classObject.getSimpleName(), e);
                }
            }
        }

        /**
         * An unmapped number yields "UNKNOWN" followed by the number, as in "UNKNOWN7".
         */
        public final String map(int number) {
            String name = mMap.get(number);
            if (name == null) {
                name = "UNKNOWN" + String.valueOf(number);
            }
            return name;
        }

        /**
         * Returns the TreeMap's key set, so the numbers come in ascending order.
         */
        public final Set<Integer> getNumbers() {
            return mMap.keySet();
        }
    }

}
