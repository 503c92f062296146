/*
 * Looks up the Iris shader API by reflection and asks it whether a shader pack is active. It tries
 * the current package first and then the older one. The lookup runs once under a lock, and later
 * calls reuse the cached instance and method.
 */
package punchy.compat;

import java.lang.reflect.Method;

public final class IrisShaderPackCompat {
    /**
     * Becomes true after the first lookup, whether it found the API or not, so a failed lookup is
     * never retried.
     */
    private static volatile boolean checked;
    private static Object irisApiInstance;
    private static Method shaderPackInUseMethod;

    private IrisShaderPackCompat() {
    }

    public static boolean isShaderPackInUse() {
        return Boolean.TRUE.equals(queryShaderPackInUse());
    }

    /**
     * Null means unknown: no API was found, the call threw, or it returned something other than a
     * Boolean.
     */
    public static Boolean queryShaderPackInUse() {
        Method method = getShaderPackInUseMethod();
        Object instance = irisApiInstance;
        if (method == null || instance == null) {
            return null;
        }
        try {
            Object value = method.invoke(instance);
            return value instanceof Boolean active ? active : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method getShaderPackInUseMethod() {
        if (!checked) {
            synchronized (IrisShaderPackCompat.class) {
                if (!checked) {
                    resolve("net.irisshaders.iris.api.v0.IrisApi");
                    if (shaderPackInUseMethod == null) {
                        resolve("net.coderbot.iris.api.v0.IrisApi");
                    }
                    checked = true;
                }
            }
        }
        return shaderPackInUseMethod;
    }

    /**
     * Both fields are assigned only after all three reflective steps succeed, so a failure leaves
     * any earlier result untouched.
     */
    private static void resolve(String className) {
        try {
            Class<?> apiClass = Class.forName(className);
            Object instance = apiClass.getMethod("getInstance").invoke(null);
            Method method = apiClass.getMethod("isShaderPackInUse");
            irisApiInstance = instance;
            shaderPackInUseMethod = method;
        } catch (Throwable ignored) {
            // Iris is absent or this API generation is not available.
        }
    }
}
