// Part of the Firebase stand-ins in stubs/ (Firebase is not served by the registry): the JSON tree
// that the Realtime Database and Firestore stand-ins keep in memory, seeded from the JSON file
// named by a system property, and the mapping of app objects to and from that tree through their
// bean getters and setters, as the Firebase SDKs map them.
package com.google.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

public final class StubTree {
    private static final Gson GSON = new Gson();

    private StubTree() {}

    /** The JSON object in the file named by the system property, or an empty object. */
    public static JsonObject seed(String property) {
        String file = System.getProperty(property);
        if (file == null) return new JsonObject();
        try {
            return parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    public static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static JsonElement toTree(Object value) throws ReflectiveOperationException {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Collection || value instanceof Map) {
            // Collections and maps go to Gson, which writes nested beans by their fields and
            // ignores getters and Exclude, unlike the Firebase SDKs, which map nested beans as at
            // the top level.
            return GSON.toJsonTree(value);
        }
        JsonObject tree = new JsonObject();
        // Only getters are read here, while the Firebase SDKs also write public fields.
        for (Method m : value.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class) continue;
            String name = m.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = decapitalize(name.substring(3));
            } else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) {
                property = decapitalize(name.substring(2));
            } else {
                continue;
            }
            if (m.isAnnotationPresent(Exclude.class) || isFieldExcluded(value.getClass(), property)) continue;
            tree.add(property, toTree(m.invoke(value)));
        }
        return tree;
    }

    public static <T> T toObject(JsonElement tree, Class<T> type) throws ReflectiveOperationException {
        if (!tree.isJsonObject()) return GSON.fromJson(tree, type);
        T object = type.getDeclaredConstructor().newInstance();
        for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
            Method setter = findSetter(type, entry.getKey());
            if (setter != null) {
                // Gson reads each value into the setter's type, so nested beans are filled by
                // fields, not through their setters as in the SDKs.
                Object value = GSON.fromJson(entry.getValue(), setter.getGenericParameterTypes()[0]);
                setter.invoke(object, value);
            }
        }
        return object;
    }

    private static Method findSetter(Class<?> type, String property) {
        String bare = property.startsWith("is") && property.length() > 2 && Character.isUpperCase(property.charAt(2))
                ? property.substring(2) : property;
        String name = "set" + Character.toUpperCase(bare.charAt(0)) + bare.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) return m;
        }
        return null;
    }

    private static boolean isFieldExcluded(Class<?> type, String property) {
        String isName = "is" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getName().equals(property) || f.getName().equals(isName)) && f.isAnnotationPresent(Exclude.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
