/*
 * After MultiPackResourceManager picks a resource, a shader under minecraft:shaders/ that came
 * from a legacy file pack is swapped for the vanilla pack's copy. This applies both to single
 * lookups and to listings. A pack counts as legacy when it is a "file/" pack that also supplies
 * something under the "punchy" directory in the minecraft namespace. That set of pack ids is
 * computed once per manager, on first need, and cached. When vanilla has no copy, the pack's own
 * resource is kept.
 */
package punchy.mixin.client;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps old Punchy resource packs from overriding the vanilla shaders.
 */
@Mixin(MultiPackResourceManager.class)
public abstract class LegacyPackShaderFallbackMixin {
  /**
   * Null until the first check; volatile so the unlocked read in the getter sees a fully published
   * set.
   */
  @Unique private volatile Set<String> punchy$legacyShaderPackIds;

  /**
   * Uses the vanilla shader resource when a legacy Punchy shader resource is selected by pack priority.
   */
  @Inject(method = "getResource", at = @At("RETURN"), cancellable = true)
  private void punchy$useVanillaShaderFromLegacyPack(Identifier id, CallbackInfoReturnable<Optional<Resource>> cir) {
    Optional<Resource> selected = cir.getReturnValue();
    if (selected.isEmpty() || !punchy$isLegacyPunchyShader(id, selected.get())) {
      return;
    }

    // If the vanilla pack does not supply this id, the legacy resource stays as the return value.
    Resource vanilla = findVanillaResource(id);
    if (vanilla != null) {
      cir.setReturnValue(Optional.of(vanilla));
    }
  }

  /**
   * Applies the same shader fallback to resource listings.
   */
  @Inject(method = "listResources", at = @At("RETURN"))
  private void punchy$useVanillaShadersWhenListing(String path, Predicate<Identifier> filter,
      CallbackInfoReturnable<Map<Identifier, Resource>> cir) {
    // Only values are rewritten, so the listing reports the same ids, each possibly backed by
    // vanilla instead.
    cir.getReturnValue().replaceAll((id, selected) -> {
      if (!punchy$isLegacyPunchyShader(id, selected)) {
        return selected;
      }
      Resource vanilla = findVanillaResource(id);
      return vanilla != null ? vanilla : selected;
    });
  }

  private Resource findVanillaResource(Identifier id) {
    // The stack holds every pack's copy of the id; the first one whose source pack id is "vanilla"
    // is used.
    List<Resource> stack = ((MultiPackResourceManager) (Object) this).getResourceStack(id);
    return stack.stream()
        .filter(resource -> "vanilla".equals(resource.sourcePackId()))
        .findFirst()
        .orElse(null);
  }

  @Unique
  private boolean punchy$isLegacyPunchyShader(Identifier id, Resource resource) {
    // The cheap namespace, path and prefix checks run first, so the pack scan in the getter only
    // happens for shader ids that come from file packs.
    return "minecraft".equals(id.getNamespace())
        && id.getPath().startsWith("shaders/")
        && resource.sourcePackId().startsWith("file/")
        && punchy$getLegacyShaderPackIds().contains(resource.sourcePackId());
  }

  @Unique
  private Set<String> punchy$getLegacyShaderPackIds() {
    Set<String> ids = punchy$legacyShaderPackIds;
    if (ids != null) {
      return ids;
    }

    // The second null check under the lock stops concurrent first callers from scanning the packs
    // twice.
    synchronized (this) {
      ids = punchy$legacyShaderPackIds;
      if (ids != null) {
        return ids;
      }

      Set<String> found = new HashSet<>();
      try {
        ((MultiPackResourceManager) (Object) this).listResourceStacks("punchy", id -> "minecraft".equals(id.getNamespace()))
            .values()
            .forEach(stack -> stack.forEach(resource -> {
              if (resource.sourcePackId().startsWith("file/")) {
                found.add(resource.sourcePackId());
              }
            }));
      } catch (RuntimeException ignored) {
        // A failed lookup is treated as no legacy packs.
      }
      // The immutable copy is published only after the scan finishes, and it is never reset for
      // this manager.
      punchy$legacyShaderPackIds = ids = Set.copyOf(found);
      return ids;
    }
  }
}
