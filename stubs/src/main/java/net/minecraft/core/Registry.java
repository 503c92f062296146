// Stand-in for Minecraft 26.1 (net.minecraft.core.Registry): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Values registered by id, in registration order, each with a holder that carries its tags. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Runnable bootstrap;
    private boolean bootstrapped;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    /** @param bootstrap run once before the first read (loads the class that fills the registry), may be null */
    public Registry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    public static <T, V extends T> V register(Registry<T> registry, Identifier id, V value) {
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(registry.key, id), value);
        registry.byId.put(id, ref);
        registry.byValue.put(value, ref);
        return value;
    }

    private void ensureLoaded() {
        if (!bootstrapped) {
            bootstrapped = true;
            if (bootstrap != null) bootstrap.run();
        }
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Id of a registered value, or null. */
    public Identifier getKey(T value) {
        ensureLoaded();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    /** Value for an id, or null. */
    public T getValue(Identifier id) {
        ensureLoaded();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        ensureLoaded();
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    public boolean containsKey(Identifier id) {
        ensureLoaded();
        return byId.containsKey(id);
    }

    public Holder.Reference<T> wrapAsHolder(T value) {
        ensureLoaded();
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Unregistered value in " + key + ": " + value);
        return ref;
    }

    /** Adds the tag to each of the values' holders. */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        for (T value : values) {
            byValue.get(value).tags.add(tag);
        }
    }

    @Override
    public Iterator<T> iterator() {
        ensureLoaded();
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
