// Stand-in launcher for the Fabric loader: prints what the player would see, not Fabric code.
package standin.launch;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Compares each frame with the last and prints the changes, one line each, prefixed with the tick:
 * the screen ("screen"), its widgets ("widgets"), the text it drew ("text"), each submitted hand part or item
 * ("right_arm", "left_arm", "item right"/"item left", "geometry N"), and sounds.
 * Matrices are printed as translation T, rotation R (XYZ Euler degrees) and scale S.
 */
final class View {
    private final Map<String, String> last = new LinkedHashMap<>();

    void reset() {
        last.clear();
    }

    void observe(int tick, Minecraft minecraft, GuiGraphicsExtractor frame, Consumer<String> out) {
        Map<String, String> now = new LinkedHashMap<>();
        Screen screen = minecraft.screen;
        now.put("screen", screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + text(screen.getTitle()) + "\"");
        if (screen != null) {
            now.put("widgets", widgets(screen));
            now.put("text", String.join(" | ", frame.drawnText()));
        }
        hands(minecraft, now);
        String prefix = "[" + tick + "] ";
        for (Map.Entry<String, String> e : now.entrySet()) {
            // Only keys whose printed value differs from the last frame are printed; a key seen
            // for the first time counts as changed, because last.get gives null for it.
            if (!Objects.equals(last.get(e.getKey()), e.getValue())) {
                out.accept(prefix + e.getKey() + ": " + e.getValue());
            }
        }
        // A key present in the last frame but missing now is reported as gone, for example widgets
        // and text once the screen closes.
        for (String key : last.keySet()) {
            if (!now.containsKey(key)) {
                out.accept(prefix + key + ": gone");
            }
        }
        if (minecraft.level != null) {
            // Sounds are taken from the level on each frame and printed every time, not compared
            // with the last frame.
            for (String sound : minecraft.level.takePlayedSounds()) {
                out.accept(prefix + "sound: " + sound);
            }
        }
        last.clear();
        last.putAll(now);
    }

    private static String widgets(Screen screen) {
        StringBuilder sb = new StringBuilder();
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            String kind = widget instanceof Button ? "button" : widget instanceof AbstractSliderButton ? "slider"
                    : widget instanceof EditBox ? "field" : "widget";
            sb.append(kind).append(" \"").append(text(widget.getMessage())).append('"');
            if (widget instanceof AbstractSliderButton slider) {
                sb.append(String.format(Locale.ROOT, " %.2f", slider.getValue()));
            } else if (widget instanceof EditBox box) {
                sb.append(" = \"").append(box.getValue()).append('"');
            }
            if (!widget.active) {
                sb.append(" (inactive)");
            }
            if (!widget.visible) {
                sb.append(" (hidden)");
            }
        }
        return sb.toString();
    }

    private static void hands(Minecraft minecraft, Map<String, String> now) {
        ItemInHandRenderer hands = minecraft.gameRenderer.itemInHandRenderer;
        int other = 0;
        for (SubmitNodeStorage.Node node : minecraft.gameRenderer.getSubmitNodeStorage().nodes()) {
            switch (node.kind()) {
                case "model_part" -> {
                    // Parts other than the two arms and every geometry node share one counter, so
                    // "part 2" or "geometry 3" depends on the order of submission in this frame.
                    String name = node.subject() == hands.rightArm ? "right_arm" : node.subject() == hands.leftArm ? "left_arm" : "part " + ++other;
                    now.put(name, pose(node.partPose()) + " at " + matrix(node.pose()));
                }
                case "item" -> {
                    ItemDisplayContext context = (ItemDisplayContext) node.subject();
                    HumanoidArm arm = context.leftHand() ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
                    ItemStack shown = hands.drawnItem(context);
                    String id = shown.isEmpty() ? "?" : BuiltInRegistries.ITEM.getKey(shown.getItem()).toString();
                    now.put("item " + arm.name().toLowerCase(Locale.ROOT), id + " at " + matrix(node.pose()));
                }
                default -> {
                    RenderType type = (RenderType) node.subject();
                    now.put("geometry " + ++other, type.name() + " " + type.texture() + " vertices=" + node.count() + " centre("
                            + n(node.centre().x) + ", " + n(node.centre().y) + ", " + n(node.centre().z) + ") at " + matrix(node.pose()));
                }
            }
        }
    }

    private static String pose(PartPose p) {
        return String.format(Locale.ROOT, "pos(%s, %s, %s) rot(%s, %s, %s) scale(%s, %s, %s)", n(p.x()), n(p.y()), n(p.z()),
                deg(p.xRot()), deg(p.yRot()), deg(p.zRot()), n(p.xScale()), n(p.yScale()), n(p.zScale()));
    }

    static String matrix(Matrix4f m) {
        Vector3f t = m.getTranslation(new Vector3f());
        Vector3f s = m.getScale(new Vector3f());
        Vector3f r = m.getUnnormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
        return String.format(Locale.ROOT, "T(%s, %s, %s) R(%s, %s, %s) S(%s, %s, %s)", n(t.x), n(t.y), n(t.z),
                deg(r.x), deg(r.y), deg(r.z), n(s.x), n(s.y), n(s.z));
    }

    private static String n(float v) {
        String s = String.format(Locale.ROOT, "%.3f", v);
        // Rounding a small negative value gives -0.000, which is printed as 0.000 so that a sign
        // flip near zero does not show up as a change.
        return s.equals("-0.000") ? "0.000" : s;
    }

    private static String deg(float radians) {
        String s = String.format(Locale.ROOT, "%.1f", Math.toDegrees(radians));
        return s.equals("-0.0") ? "0.0" : s;
    }

    private static String text(Component c) {
        return c == null ? "" : c.getString();
    }
}
