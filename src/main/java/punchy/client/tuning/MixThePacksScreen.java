/*
 * Builds a scrollable list of rows, each tied to one key in one of the settings maps, with one
 * button per row that steps through the pack options for that key. The constructor collects every
 * clip's pack variants once from the loader. The global, per-type and held-item rows appear only
 * when more than one pack exists, and a clip row appears only when at least two packs offer that
 * clip. init lays out just the rows inside the current scroll window, so scrolling rebuilds the
 * buttons. Each click reads the current choice from a fresh settings snapshot, writes the next
 * option back, saves, and asks the animation manager for a mix reload.
 */
package punchy.client.tuning;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.gui.BedrockUiStyle;
import punchy.client.state.CustomAnimationResolver;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * "Mix Packs": rows for the global pack priority, each animation type, the held item and each clip that more than one
 * pack offers; a row's button cycles through the packs (and the default pack order), saved at once.
 */
public final class MixThePacksScreen extends Screen {
    /**
     * Sentinel meaning no explicit choice: it is always first in a row's options, and choosing it
     * removes the key instead of storing a value.
     */
    private static final String DEFAULT_OPTION = PunchyAnimationLoader.DEFAULT_PACK_OPTION_ID;
    private static final int ROW_HEIGHT = 20;
    /**
     * Distance between row tops: the 20-pixel button plus a 2-pixel gap.
     */
    private static final int ROW_STEP = 22;

    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();
    private Button doneButton;
    /**
     * Index of the first visible row; init keeps it between 0 and rows.size() - visibleRows.
     */
    private int scroll;
    private int visibleRows;
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * The map accessor picks which settings map the row edits, key is its entry in that map, and
     * options is the cycle order, starting with DEFAULT_OPTION.
     */
    private record Row(Component label, Function<PunchyConfig.Data, Map<String, String>> map, String key, List<String> options) {
    }

    public MixThePacksScreen(Screen parent) {
        super(Component.translatable("punchy.mix.title"));
        this.parent = parent;
        Minecraft client = Minecraft.getInstance();
        Map<String, List<String>> clips = new TreeMap<>();
        Set<String> packs = new TreeSet<>();
        // Variants are keyed by option id; the default id is filtered out of them so it appears
        // only once, at the front.
        PunchyAnimationLoader.loadAllWithPackVariants(client.getResourceManager()).forEach((name, variants) -> {
            List<String> options = new ArrayList<>(List.of(DEFAULT_OPTION));
            variants.keySet().stream().filter(option -> !option.equals(DEFAULT_OPTION)).forEach(options::add);
            // Every non-default option counts as a pack; the TreeSet removes duplicates across
            // clips and sorts them.
            packs.addAll(options.subList(1, options.size()));
            // More than two options means the default plus at least two packs, so only clips with
            // a real choice get a row.
            if (options.size() > 2) {
                clips.put(name, options);
            }
        });
        // With one pack or none there is no priority to choose, so the global, type and held-item
        // rows are skipped.
        if (packs.size() > 1) {
            List<String> all = new ArrayList<>(List.of(DEFAULT_OPTION));
            all.addAll(packs);
            rows.add(new Row(Component.translatable("punchy.mix.global"), d -> d.animationPackTypeSelections,
                    PunchyTuningConfig.GLOBAL_MIX_KEY, all));
            Map<String, String> types = new TreeMap<>();
            for (PunchyTuningConfig.CustomAnimationEntry entry : PunchyTuningConfig.getCustomAnimationEntries(true)) {
                if (entry != null && entry.type != null) {
                    // Keyed by the normalized type, so entries whose types normalize alike share
                    // one row; putIfAbsent keeps the first spelling for the label.
                    types.putIfAbsent(CustomAnimationResolver.normalizeType(entry.type), entry.type);
                }
            }
            // Type rows edit the same map as the global row, keyed by normalized type, and offer
            // the same option list.
            types.forEach((key, type) -> rows.add(new Row(Component.translatable("punchy.mix.type", type),
                    d -> d.animationPackTypeSelections, key, all)));
            // With no player loaded there is no held item and no item row.
            ItemStack held = client.player == null ? ItemStack.EMPTY : client.player.getMainHandItem();
            if (!held.isEmpty()) {
                String id = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
                rows.add(new Row(Component.translatable("punchy.mix.item", id), d -> d.mixSpecificForceOverride, id, all));
            }
        }
        // Clip rows come last, ordered by clip name because the map is a TreeMap.
        clips.forEach((name, options) -> rows.add(new Row(Component.literal(name), d -> d.animationPackSelections, name, options)));
    }

    @Override
    protected void init() {
        // The window is at most 360 by 280 and leaves 6 pixels of margin on each side of smaller
        // screens.
        int windowWidth = Math.min(360, width - 12);
        int windowHeight = Math.min(280, height - 12);
        left = (width - windowWidth) / 2;
        top = (height - windowHeight) / 2;
        right = left + windowWidth;
        bottom = top + windowHeight;
        int listTop = top + 40;
        // Rows fill the space from the list top to 38 pixels above the bottom: a 280-high window
        // gives (280 - 38 - 40) / 22 = 9 rows, and at least one row is shown on any size.
        visibleRows = Math.max(1, (bottom - 38 - listTop) / ROW_STEP);
        // Resizing or mouseScrolled can leave scroll out of range; with 12 rows and 9 visible, it
        // is clamped to 0..3.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - visibleRows));
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows); i++) {
            Row row = rows.get(i);
            // The label is rebuilt from the saved settings after cycling, so the button shows what
            // was actually stored.
            addRenderableWidget(Button.builder(rowLabel(row), b -> {
                        cycle(row);
                        b.setMessage(rowLabel(row));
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

    /**
     * Matches the stored value against the options case-insensitively after trimming, and returns
     * the option's own spelling; a missing value, or one no longer offered, reads as the default.
     */
    private static String picked(Row row) {
        String option = row.map().apply(PunchyConfig.snapshot()).get(row.key());
        for (String known : row.options()) {
            if (known.equalsIgnoreCase(option == null ? "" : option.trim())) {
                return known;
            }
        }
        return DEFAULT_OPTION;
    }

    private static void cycle(Row row) {
        List<String> options = row.options();
        // Advances and wraps: with options [default, a, b] and b picked, (2 + 1) % 3 = 0 selects
        // the default.
        String next = options.get((options.indexOf(picked(row)) + 1) % options.size());
        // snapshot returns a copy, so the edit takes effect only once the whole copy is passed to
        // applyAndSave.
        PunchyConfig.Data data = PunchyConfig.snapshot();
        if (next.equals(DEFAULT_OPTION)) {
            row.map().apply(data).remove(row.key());
        } else {
            row.map().apply(data).put(row.key(), next);
        }
        PunchyConfig.applyAndSave(data);
        PunchyAnimationManager.requestMixReload();
    }

    private static Component rowLabel(Row row) {
        String option = picked(row);
        // Option ids starting with "pack:" are shown without that prefix, so "pack:foo" reads as
        // foo.
        Component pack = option.equals(DEFAULT_OPTION)
                ? Component.translatable("punchy.mix.default")
                : Component.literal(option.startsWith("pack:") ? option.substring("pack:".length()) : option);
        return row.label().copy().append(": ").append(pack);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves one row, toward the top for positive scrollY; init(width, height)
        // re-runs layout, which clamps scroll and repositions the buttons.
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
        if (rows.isEmpty()) {
            graphics.text(font, Component.translatable("punchy.mix.empty").getString(), left + 12, top + 44, BedrockUiStyle.MUTED, false);
        }
        // Buttons are drawn through BedrockUiStyle, with the Done button and the row buttons
        // passing opposite flags.
        for (GuiEventListener child : children()) {
            if (child instanceof Button button) {
                boolean done = button == doneButton;
                BedrockUiStyle.drawButton(graphics, font, button, mouseX, mouseY, false, done, false, !done);
            }
        }
        int maxScroll = rows.size() - visibleRows;
        if (maxScroll > 0) {
            int trackTop = top + 40;
            int trackBottom = trackTop + visibleRows * ROW_STEP - 2;
            // Thumb size follows the visible share of rows, with a minimum of 8 pixels: 9 of 18
            // rows on a 9 * 22 - 2 = 196-pixel track gives 98.
            int thumbHeight = Math.max(8, (trackBottom - trackTop) * visibleRows / rows.size());
            // The thumb moves linearly down the free track: at scroll 9 of maxScroll 9 it starts
            // 196 - 98 = 98 pixels below the track top.
            int thumbTop = trackTop + (trackBottom - trackTop - thumbHeight) * scroll / maxScroll;
            BedrockUiStyle.drawScrollbar(graphics, right - 20, trackTop, trackBottom, 8, thumbTop, thumbTop + thumbHeight, false);
        }
    }
}
