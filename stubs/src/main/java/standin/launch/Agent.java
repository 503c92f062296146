// Stand-in launcher for the Fabric loader: a Java agent that starts the real Mixin, not Fabric code.
package standin.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Premain: boots Mixin with {@link StandInMixinService}, MixinExtras, adds the mixin configs that the mods'
 * fabric.mod.json name, then hands the bytes of every class the application loads to the Mixin transformer.
 */
public final class Agent {
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "com/llamalad7/",
        "com/google/", "org/slf4j/", "org/joml/", "it/unimi/", "org/lwjgl/", "org/junit/", "org/opentest4j/",
        "org/apiguardian/", "org/apache/", "standin/launch/"
    };
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile boolean booted;

    public static void premain(String args, Instrumentation inst) throws ReflectiveOperationException {
        System.setProperty("joml.nounsafe", "true");
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        for (String config : ModJson.mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Every class loaded by a loader other than the bootstrap one passes through this
        // transformer. Fabric Loader works differently: it applies Mixin inside its own class
        // loader, which loads game and mod classes.
        inst.addTransformer(new MixinClassTransformer());
        booted = true;
    }

    /** Whether the agent ran in this JVM. */
    public static boolean isBooted() {
        return booted;
    }

    /** Mixin errors so far ("class: error"); the JVM loads a class untransformed when its transformation fails. */
    public static List<String> failures() {
        return List.copyOf(FAILURES);
    }

    private static final class MixinClassTransformer implements ClassFileTransformer {
        private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || redefined != null || busy.get() || skipped(className)) {
                return null;
            }
            IMixinTransformer transformer = StandInMixinService.transformer();
            if (transformer == null) {
                return null;
            }
            String name = className.replace('/', '.');
            busy.set(true);
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                StandInMixinService.markLoaded(name);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                FAILURES.add(name + ": " + t);
                System.err.println("[standin] mixin transformation of " + name + " failed: " + t);
                t.printStackTrace();
                return null;
            } finally {
                busy.set(false);
            }
        }

        private static boolean skipped(String className) {
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
