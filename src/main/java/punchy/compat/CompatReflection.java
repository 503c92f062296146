package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection for the compat classes: a failed lookup or call yields null, so an absent or changed mod stays inert.
 */
final class CompatReflection {
    private CompatReflection() {
    }

    static Method method(String className, String name, Class<?>... parameterTypes) {
        try {
            return Class.forName(className).getMethod(name, parameterTypes);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static Object invoke(Method method, Object target, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Sets an enum field of another mod's config while Punchy owns first person, then puts the player's value back. */
    static final class ConfigOverride {
        private final String holderClass;
        private final String configField;
        private final String overriddenField;
        private final String constant;
        private boolean resolved;
        private Object config;
        private Field field;
        private Object value;
        private Object saved;
        private boolean applied;

        ConfigOverride(String holderClass, String configField, String overriddenField, String constant) {
            this.holderClass = holderClass;
            this.configField = configField;
            this.overriddenField = overriddenField;
            this.constant = constant;
        }

        void apply(boolean active) {
            if (!resolved) {
                // Resolved on first use: the other mod fills its config during its own client init.
                resolved = true;
                resolve();
            }
            if (field == null || active == applied) {
                return;
            }
            try {
                if (active) {
                    saved = field.get(config);
                    field.set(config, value);
                } else {
                    field.set(config, saved);
                }
                applied = active;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                field = null;
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void resolve() {
            try {
                Object holder = Class.forName(holderClass).getField(configField).get(null);
                Field target = holder.getClass().getField(overriddenField);
                value = Enum.valueOf((Class) target.getType(), constant);
                config = holder;
                field = target;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // The mod is absent or its config has another shape: the override stays inert.
            }
        }
    }
}
