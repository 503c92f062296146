package punchy.platform;

import java.util.ServiceLoader;

import punchy.platform.services.IClientPlatform;
import punchy.platform.services.IPlatformHelper;

/**
 * Loader-specific services, found through {@link ServiceLoader} from the loader module's
 * {@code META-INF/services} entries.
 */
public final class Services {
    public static final IClientPlatform CLIENT = load(IClientPlatform.class);
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    private Services() {
    }

    private static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
    }
}
