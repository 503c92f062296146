package punchy.client.tuning;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.gui.BedrockUiStyle;
import punchy.config.PunchyConfig;

/**
 * "Mix Packs": one row for each clip that more than one resource pack offers; its button cycles through the
 * packs' variants (and the default pack order). A pick is saved in {@link PunchyConfig.Data#animationPackSelections}
 * at once and played from the next tick on.
 */
public final class MixThePacksScreen extends Screen {
    private static final String DEFAULT_OPTION = PunchyAnimationLoader.DEFAULT_PACK_OPTION_ID;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_STEP = 22;

    private final Screen parent;
    /** Clip name to its option ids: the default pack order first, then each pack that offers it. */
    private final Map<String, List<String>> clips = new TreeMap<>();
    private Button doneButton;
    private int scroll;
    private int visibleRows;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public MixThePacksScreen(Screen parent) {
        super(Component.translatable("punchy.mix.title"));
        this.parent = parent;
        PunchyAnimationLoader.loadAllWithPackVariants(Minecraft.getInstance().getResourceManager()).forEach((name, variants) -> {
            List<String> options = new ArrayList<>(List.of(DEFAULT_OPTION));
            variants.keySet().stream().filter(option -> !option.equals(DEFAULT_OPTION)).forEach(options::add);
            if (options.size() > 2) {
                clips.put(name, options);
            }
        });
    }

    @Override
    protected void init() {
        int windowWidth = Math.min(360, width - 12);
        int windowHeight = Math.min(280, height - 12);
        left = (width - windowWidth) / 2;
        top = (height - windowHeight) / 2;
        right = left + windowWidth;
        bottom = top + windowHeight;
        int listTop = top + 40;
        visibleRows = Math.max(1, (bottom - 38 - listTop) / ROW_STEP);
        List<String> names = new ArrayList<>(clips.keySet());
        scroll = Mth.clamp(scroll, 0, Math.max(0, names.size() - visibleRows));
        for (int i = scroll; i < Math.min(names.size(), scroll + visibleRows); i++) {
            String name = names.get(i);
            addRenderableWidget(Button.builder(rowLabel(name), b -> {
                        cycle(name);
                        b.setMessage(rowLabel(name));
                    })
                    .pos(left + 10, listTop + (i - scroll) * ROW_STEP)
                    .size(windowWidth - 34, ROW_HEIGHT)
                    .build());
        }
        doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .pos((left + right) / 2 - 60, bottom - 30)
                .size(120, ROW_HEIGHT)
                .build());
    }

    /** The option picked for a clip, or the default pack order when none (or an unknown one) is picked. */
    private String picked(String name) {
        String option = PunchyConfig.snapshot().animationPackSelections.get(name);
        for (String known : clips.get(name)) {
            if (known.equalsIgnoreCase(option == null ? "" : option.trim())) {
                return known;
            }
        }
        return DEFAULT_OPTION;
    }

    private void cycle(String name) {
        List<String> options = clips.get(name);
        String next = options.get((options.indexOf(picked(name)) + 1) % options.size());
        PunchyConfig.Data data = PunchyConfig.snapshot();
        if (next.equals(DEFAULT_OPTION)) {
            data.animationPackSelections.remove(name);
        } else {
            data.animationPackSelections.put(name, next);
        }
        PunchyConfig.applyAndSave(data);
        PunchyAnimationManager.requestMixReload();
    }

    private Component rowLabel(String name) {
        String option = picked(name);
        Component pack = option.equals(DEFAULT_OPTION)
                ? Component.translatable("punchy.mix.default")
                : Component.literal(option.startsWith("pack:") ? option.substring("pack:".length()) : option);
        return Component.literal(name + ": ").append(pack);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scroll -= (int) Math.signum(scrollY);
        init(width, height);
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        BedrockUiStyle.drawBackdrop(graphics, width, height);
        BedrockUiStyle.drawWindow(graphics, font, title.getString(), left, top, right, bottom);
        BedrockUiStyle.drawListWell(graphics, left + 6, top + 36, right - 6, bottom - 36);
        if (clips.isEmpty()) {
            graphics.text(font, Component.translatable("punchy.mix.empty").getString(), left + 12, top + 44, BedrockUiStyle.MUTED, false);
        }
        for (GuiEventListener child : children()) {
            if (child instanceof Button button) {
                boolean done = button == doneButton;
                BedrockUiStyle.drawButton(graphics, font, button, mouseX, mouseY, false, done, false, !done);
            }
        }
        int maxScroll = clips.size() - visibleRows;
        if (maxScroll > 0) {
            int trackTop = top + 40;
            int trackBottom = trackTop + visibleRows * ROW_STEP - 2;
            int thumbHeight = Math.max(8, (trackBottom - trackTop) * visibleRows / clips.size());
            int thumbTop = trackTop + (trackBottom - trackTop - thumbHeight) * scroll / maxScroll;
            BedrockUiStyle.drawScrollbar(graphics, right - 20, trackTop, trackBottom, 8, thumbTop, thumbTop + thumbHeight, false);
        }
    }
}
