/*
 * Builds and runs the in-game settings window: a sidebar of tab buttons, a center column of toggle
 * rows and sliders, a profiles pane, and an item blacklist picker painted as a modal overlay.
 * Every widget edit writes into the private copy held in data. PunchyConfig only receives that
 * copy when saveAndClose passes it to applyAndSave, which both the Done button and onClose call.
 * rebuild throws away and recreates every widget whenever the tab, the modal state, the list
 * contents or the profile change, so any state that must last is kept in fields. For rendering,
 * the vanilla buttons and sliders are hidden during the base pass and then redrawn through
 * BedrockUiStyle; the modal is painted by hand each frame and answers clicks through hit
 * rectangles recorded while it is painted.
 */
package punchy.client.config;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.client.gui.BedrockUiStyle;
import punchy.client.tuning.MixThePacksScreen;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.compat.SpatialGuiCompat;
import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * Widgets are rebuilt freely, but data, the item catalog, the blacklist search text, the modal
 * flag and the chosen tab persist for the life of this instance. A new instance starts again from
 * a fresh config snapshot.
 */
public final class PunchyConfigScreen extends Screen {
    /**
     * Starting value for contentPanelWidth only. rebuild replaces it with the width left after the
     * sidebar, for example 560 - 120 - 16 - 20 = 404 on a wide window.
     */
    private static final int CONTENT_WIDTH = 320;
    private static final int SIDEBAR_WIDTH = 120;
    private static final int SIDEBAR_GAP = 16;
    private static final int MAIN_PANEL_GAP = 12;
    /**
     * Starting value only; rebuild sets profilePanelWidth to the content width, so the profiles
     * pane and the Reset/Done pair span the whole content column.
     */
    private static final int PROFILE_PANEL_WIDTH = 220;
    /**
     * Row pitch used by rowOffset: 20 px widgets plus 6 px spacing, so 26 px per row on the
     * support and blacklist layouts.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 6;
    private static final int FEATURE_HEIGHT = 42;
    private static final int FEATURE_SPACING = 4;
    /**
     * Each option row is a 42 px toggle plus a 4 px gap, so rows sit 46 px apart. optionRowOffset,
     * configureCenterScroll, the wheel step and the snapping in updateAnimationScrollFromMouse all
     * assume this 46 px step.
     */
    private static final int FEATURE_STEP = FEATURE_HEIGHT + FEATURE_SPACING;
    /**
     * Sliders share the 42 px toggle height, so a slider fills exactly one option row and the
     * scroll math treats it like any other row.
     */
    private static final int SLIDER_HEIGHT = 42;
    private static final int RESET_GAP = 10;
    private static final int OPTION_RESET_GAP = 8;
    /**
     * Width of each per-row Reset button. rebuild subtracts this and OPTION_RESET_GAP from the
     * content width so the toggle and its Reset fit side by side.
     */
    private static final int RESET_WIDTH = 44;
    /**
     * Taken off optionWidth so the center scrollbar, drawn near the panel's right edge, does not
     * overlap the Reset buttons.
     */
    private static final int CONTENT_SCROLLBAR_GUTTER = 14;
    /**
     * Height of one row in the modal item list and of the fixed bulk-action row above it. It is
     * also the wheel step there, so one notch moves the list by exactly one item.
     */
    private static final int BLACKLIST_MODAL_ROW_HEIGHT = 22;
    /**
     * Number of mod-filter chip rows shown at once when the modal is at least 260 px tall; a
     * shorter modal shows a single row.
     */
    private static final int BLACKLIST_MODAL_FILTER_ROWS = 2;
    /**
     * Width of the modal's list and chip scrollbars. The same value is used for drawing and for
     * the drag hit tests, so the two stay aligned.
     */
    private static final int BLACKLIST_SCROLLBAR_WIDTH = 10;

    /**
     * Hitbox keys for the two bulk-row buttons. Catalog ids are registry identifiers, and their
     * text form always contains a colon, so these colon-free keys can never collide with an item
     * id in the same hitbox lists.
     */
    private static final String BLACKLIST_BULK_ENABLE_KEY = "__bulk_enable__";
    private static final String BLACKLIST_BULK_DUAL_KEY = "__bulk_dual__";

    private final Screen parent;
    /**
     * Private working copy taken at construction. Toggles, sliders and blacklist edits write here,
     * and PunchyConfig only receives it in saveAndClose; the animation speed is the one value also
     * pushed to PunchyAnimationManager as it changes.
     */
    private final PunchyConfig.Data data;

    /**
     * Tab currently shown. It is kept across rebuilds except for BLACKLIST, which rebuild turns
     * back into SUPPORT.
     */
    private Tab tab = Tab.SUPPORT;
    private EditBox blacklistInput;

    /**
     * Text for the blacklist add field. It is put into each newly built EditBox and cleared after
     * a successful add.
     */
    private String blacklistDraft = "";
    /**
     * Position of the vertical divider between sidebar and content, recomputed on each rebuild.
     * handleAnimationScroll derives the left edge of the content hit area from dividerX.
     */
    private int dividerX;
    private int dividerTop;
    private int dividerBottom;
    /**
     * Help text already wrapped into lines by splitHelpText. A null value makes extractRenderState
     * skip drawing it.
     */
    private List<FormattedCharSequence> blacklistHelpLines;
    private int blacklistHelpX;
    private int blacklistHelpY;
    private int blacklistHelpWidth;
    private int blacklistHelpHeight;
    /**
     * Parallel lists: index i in each holds the label, the dual-handed toggle and the remove
     * button of the same blacklist row. updateBlacklistScroll moves and hides the three together,
     * so they must always be added in step.
     */
    private final List<Button> blacklistEntryButtons = new ArrayList<>();
    private final List<Button> blacklistDualButtons = new ArrayList<>();
    private final List<Button> blacklistRemoveButtons = new ArrayList<>();
    /**
     * Pixels the inline blacklist rows are shifted up, kept between 0 and rows * entryHeight -
     * ROW_SPACING - viewport.
     */
    private int blacklistScrollOffset;
    private int blacklistListStartY;
    private int blacklistViewportHeight;
    private int blacklistEntryHeight;
    private int blacklistScrollbarReserve;

    /**
     * Holds every widget placed through registerAnimationWidget, in every tab, paired by index
     * with its unscrolled y in animationWidgetBaseY. updateAnimationScroll repositions the widgets
     * from these base values, so the two lists must always grow together.
     */
    private final List<AbstractWidget> animationWidgets = new ArrayList<>();
    private final List<Integer> animationWidgetBaseY = new ArrayList<>();
    /**
     * Identity-keyed, so each button instance maps to its own label key, state getter or paired
     * Reset. drawStyledButton uses these maps to draw a button as a toggle row instead of a plain
     * button.
     */
    private final Map<Button, String> toggleLabelKeys = new IdentityHashMap<>();
    private final Map<Button, BooleanSupplier> toggleStates = new IdentityHashMap<>();
    private final Map<Button, Button> toggleResetButtons = new IdentityHashMap<>();
    /**
     * Lets renderStyledSliders draw one backdrop that spans a slider and its Reset button.
     */
    private final Map<StyledConfigSlider, Button> sliderResetButtons = new IdentityHashMap<>();
    /**
     * Vertical scroll shared by the whole center option column. It applies to every registered
     * widget whatever the tab, and configureCenterScroll clamps it after each rebuild.
     */
    private int animationScrollOffset;
    private int animationListStartY;
    private int animationViewportHeight;
    private int animationEntryHeight;
    /**
     * Number of option rows in the center column. With animationEntryHeight this gives the content
     * height: rows * 46 - 4.
     */
    private int animationRowCount;
    /**
     * Set when a left press lands on a scrollbar, so mouseDragged keeps scrolling even after the
     * pointer leaves the bar. mouseReleased clears all four flags.
     */
    private boolean draggingBlacklistScrollbar;
    private boolean draggingAnimationScrollbar;

    /**
     * Survives rebuild. While it is true, rebuild hides all base widgets and adds only the search
     * box, and the mouse handlers route input to the modal.
     */
    private boolean blacklistModalOpen;
    private EditBox blacklistSearchInput;
    /**
     * Search text kept outside the EditBox so it survives rebuilds and is put back into each new
     * search box.
     */
    private String blacklistSearchDraft = "";

    /**
     * Modal geometry, recomputed by computeBlacklistModalLayout on every draw. Click handling
     * reads whatever the last frame stored here.
     */
    private int blacklistModalLeft;
    private int blacklistModalTop;
    private int blacklistModalRight;
    private int blacklistModalBottom;
    private int blacklistListLeft;
    private int blacklistListRight;
    private int blacklistListTop;
    private int blacklistListBottom;
    /**
     * Top of the scrolling part of the modal list: one bulk row (22 px) plus 2 px below
     * blacklistListTop. The bulk row itself never scrolls.
     */
    private int blacklistScrollableListTop;
    private int blacklistCloseButtonLeft;
    private int blacklistCloseButtonTop;
    private int blacklistCloseButtonRight;
    private int blacklistCloseButtonBottom;
    private int blacklistResetButtonLeft;
    private int blacklistResetButtonTop;
    private int blacklistResetButtonRight;
    private int blacklistResetButtonBottom;
    private int blacklistDoneButtonLeft;
    private int blacklistDoneButtonTop;
    private int blacklistDoneButtonRight;
    private int blacklistDoneButtonBottom;
    /**
     * Pixel scroll of the modal item list and its limit. The limit is only known after a draw, so
     * an offset set between frames is clamped again in drawBlacklistModalOverlay.
     */
    private int blacklistModalScrollOffset;
    private int blacklistModalMaxScroll;
    /**
     * Pixel scroll of the mod-filter chip area and its limit. The area moves in 20 px chip rows
     * (16 px chip plus 4 px gap).
     */
    private int blacklistNamespaceScrollOffset;
    private int blacklistNamespaceMaxScroll;
    private int blacklistNamespaceAreaLeft;
    private int blacklistNamespaceAreaRight;
    private int blacklistNamespaceAreaTop;
    private int blacklistNamespaceAreaBottom;

    /**
     * Every registered item except air, built once per screen by ensureBlacklistCatalog and sorted
     * by display name, then by id.
     */
    private final List<BlacklistCatalogEntry> blacklistCatalogEntries = new ArrayList<>();
    /**
     * The catalog narrowed by the namespace filter and the search, with enabled items first. The
     * painted rows and both bulk actions work on this list.
     */
    private final List<BlacklistCatalogEntry> blacklistFilteredEntries = new ArrayList<>();
    private final List<BlacklistModFilter> blacklistModFilters = new ArrayList<>();
    /**
     * Namespace picked with a filter chip; an empty string means no namespace filter.
     */
    private String blacklistSelectedNamespace = "";

    private boolean draggingBlacklistModalScrollbar;
    private boolean draggingBlacklistNamespaceScrollbar;
    /**
     * Click rectangles captured while the modal is painted. They are cleared and refilled each
     * frame, so mouseClicked always tests against what was last drawn.
     */
    private final List<BlacklistHitbox> blacklistNamespaceHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistEnableHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistDualHitboxes = new ArrayList<>();

    /**
     * One button per visible profile-list row. updateProfileRowButtons rewrites their labels from
     * profiles and profileListScroll.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();
    private List<String> profiles = List.of();
    private EditBox profileNameInput;
    private String profileNameDraft = "";
    private Button profileSaveButton;
    private Button profileLoadButton;
    private Button profileDeleteButton;
    private Button profileOpenFolderButton;
    private Button supportDonateButton;
    /**
     * Index into profiles of the highlighted entry, or -1 for none. selectedProfileName turns any
     * out-of-range value into null.
     */
    private int selectedProfile = -1;
    /**
     * Profile marked with "> " in the list. refreshProfiles drops it when its name is not among
     * the listed profiles.
     */
    private String activeProfileName = null;
    /**
     * Index of the profile shown in the top row, kept between 0 and profiles.size() - visible
     * rows.
     */
    private int profileListScroll = 0;
    private int profilePanelX = 0;
    private int profilePanelY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Panel rectangles set by updateMainPanelBounds. drawConfigPanels uses them, and so does the
     * placement of the center scrollbar.
     */
    private int mainPanelLeft = 0;
    private int mainPanelTop = 0;
    private int mainPanelRight = 0;
    private int mainPanelBottom = 0;
    private int leftPanelLeft = 0;
    private int leftPanelTop = 0;
    private int leftPanelRight = 0;
    private int leftPanelBottom = 0;
    private int centerPanelLeft = 0;
    private int centerPanelTop = 0;
    private int centerPanelRight = 0;
    private int centerPanelBottom = 0;
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;
    private int contentPanelWidth = CONTENT_WIDTH;
    private int profilePanelWidth = PROFILE_PANEL_WIDTH;
    private int sidebarWidth;

    /**
     * Enum order is the sidebar order. rebuild moves every tab from index 2 onward down two slots
     * to make room for the Hand Editor and Mix Packs launchers.
     */
    private enum Tab {
        SUPPORT("punchy.config.tab.support"),
        BLACKLIST("punchy.config.tab.blacklist"),
        RENDERING("punchy.config.tab.rendering"),
        ANIMATION("punchy.config.tab.animation"),
        PHYSICS("punchy.config.tab.physics"),
        MODELS("punchy.config.tab.models"),
        COMPAT("punchy.config.tab.compat"),
        PROFILES("punchy.tuning.ui.profiles");

        /**
         * Translation key of the sidebar label. drawStyledButton also compares its translated text
         * with button labels to find the selected tab.
         */
        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * Takes its own copy of the config through PunchyConfig.snapshot, so edits stay local until
     * saveAndClose. parent is the screen saveAndClose returns to.
     */
    public PunchyConfigScreen(Screen parent) {
        super(Component.translatable("punchy.config.title"));
        this.parent = parent;
        this.data = PunchyConfig.snapshot();
    }

    /**
     * Escape while the modal is open only closes the modal. Otherwise Screen's default handling
     * applies, and on Escape that reaches onClose and therefore saves.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (blacklistModalOpen && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            closeBlacklistModal();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void init() {
        // All widget creation goes through rebuild, so the first open, a resize and every tab
        // change share one path.
        rebuild();
    }

    /**
     * Tears down every widget and recreates the sidebar, the current tab's content, the profiles
     * pane or the bottom actions, and the modal widgets when the modal is open. It runs on init,
     * tab switch, modal open or close, inline blacklist edits, profile load and Reset, so anything
     * that must survive belongs in fields or in data.
     */
    private void rebuild() {
        // The profile-name EditBox is about to be destroyed, so its text is kept in
        // profileNameDraft and put back after the profiles pane is rebuilt.
        if (profileNameInput != null) {
            profileNameDraft = profileNameInput.getValue();
        }
        // Every widget reference and per-row list is emptied here so none of them points at a
        // removed widget. The scroll offsets are zeroed too, so any rebuild returns the lists to
        // the top.
        clearWidgets();
        blacklistInput = null;
        blacklistHelpLines = null;
        blacklistHelpHeight = 0;
        blacklistEntryButtons.clear();
        blacklistDualButtons.clear();
        blacklistRemoveButtons.clear();
        blacklistScrollOffset = 0;
        blacklistListStartY = 0;
        blacklistViewportHeight = 0;
        // Blacklist rows use the 26 px row pitch, while option rows use the 46 px FEATURE_STEP.
        blacklistEntryHeight = ROW_HEIGHT + ROW_SPACING;
        blacklistScrollbarReserve = 0;
        animationWidgets.clear();
        animationWidgetBaseY.clear();
        toggleLabelKeys.clear();
        toggleStates.clear();
        toggleResetButtons.clear();
        sliderResetButtons.clear();
        animationScrollOffset = 0;
        animationListStartY = 0;
        animationViewportHeight = 0;
        animationEntryHeight = FEATURE_STEP;
        animationRowCount = 0;
        blacklistSearchInput = null;
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();
        blacklistModalMaxScroll = 0;
        blacklistNamespaceScrollOffset = 0;
        blacklistNamespaceMaxScroll = 0;
        profileRowButtons.clear();
        profileNameInput = null;
        profileSaveButton = null;
        profileLoadButton = null;
        profileDeleteButton = null;
        profileOpenFolderButton = null;
        supportDonateButton = null;
        profileListScroll = 0;

        // The blacklist is never kept as a tab page. Its sidebar button opens the modal instead,
        // so a BLACKLIST value falls back to the support page.
        if (tab == Tab.BLACKLIST) {
            tab = Tab.SUPPORT;
        }

        // The window is at most 560 x 310, centered with 6 px margins. For a 640 x 360 GUI this
        // gives layoutWidth 560, windowHeight 310, windowTop 25, layoutX 50, menuTop 65 and
        // menuBottom 325.
        int layoutWidth = Math.min(560, this.width - 12);
        int windowHeight = Math.min(310, this.height - 12);
        int windowTop = (this.height - windowHeight) / 2;
        int layoutX = (this.width - layoutWidth) / 2 + 10;
        int menuTop = windowTop + 40;
        int menuBottom = windowTop + windowHeight - 10;

        // Windows under 420 px wide get a 96 px sidebar. The content column takes the rest, for
        // example 560 - 120 - 16 - 20 = 404.
        this.sidebarWidth = layoutWidth < 420 ? 96 : SIDEBAR_WIDTH;
        this.contentPanelWidth = layoutWidth - sidebarWidth - SIDEBAR_GAP - 20;
        this.profilePanelWidth = this.contentPanelWidth;
        int menuGap = 2;
        int extraTabButtons = 2;
        Tab[] tabs = Tab.values();
        // Ten sidebar slots (eight tabs plus two launchers) share the menu height with 2 px gaps,
        // capped at 22 px. In the example (325 - 65 - 18) / 10 = 24, so tabHeight is 22 and
        // menuHeight is 10 * 24 - 2 = 238.
        int tabHeight = Math.min(22, (menuBottom - menuTop - ((tabs.length + extraTabButtons - 1) * menuGap)) / (tabs.length + extraTabButtons));
        int menuHeight = (tabs.length + extraTabButtons) * (tabHeight + menuGap) - menuGap;

        int tabX = layoutX;
        int tabY = menuTop;
        for (int i = 0; i < tabs.length; i++) {
            Tab current = tabs[i];
            // Slots 2 and 3 belong to the launchers, so SUPPORT and BLACKLIST keep slots 0 and 1
            // and RENDERING starts at slot 4.
            int visualIndex = i >= 2 ? i + extraTabButtons : i;
            Button btn;
            if (current == Tab.BLACKLIST) {
                btn = Button.builder(Component.translatable(current.labelKey), b -> openBlacklistModal())
                    .pos(tabX, tabY + visualIndex * (tabHeight + menuGap))
                    .size(sidebarWidth, tabHeight)
                    .build();
                // Opens the modal instead of switching tab. It is also disabled while the modal is
                // up, and suppressBaseWidgetsForBlacklistModal hides it then as well.
                btn.active = !blacklistModalOpen; // only active if modal not open
            } else {
                btn = Button.builder(Component.translatable(current.labelKey), b -> {
                    // Switching tab rebuilds everything, which also returns every list to its top.
                    tab = current;
                    rebuild();
                })
                    .pos(tabX, tabY + visualIndex * (tabHeight + menuGap))
                    .size(sidebarWidth, tabHeight)
                    .build();
                // The current tab's own button is disabled; drawStyledButton highlights it by
                // comparing label text.
                btn.active = tab != current;
            }
            addRenderableWidget(btn);
        }
        // Both launchers fill slots 2 and 3, using the same step as the tab buttons. Mix Packs
        // receives this screen so it can return here; Hand Editor is opened without a parent.
        int launchButtonsBaseY = tabY + 2 * (tabHeight + menuGap);
        Button launchHandEditor = Button.builder(Component.literal("Hand Editor"), b -> {
            if (minecraft != null) minecraft.setScreen(new TuningWorkbenchScreen());
        })
            .pos(tabX, launchButtonsBaseY)
            .size(sidebarWidth, tabHeight)
            .build();
        launchHandEditor.active = !blacklistModalOpen;
        addRenderableWidget(launchHandEditor);

        int launchMixButtonY = tabY + 3 * (tabHeight + menuGap);
        Button launchMixPacks = Button.builder(Component.literal("Mix Packs"), b -> {
            if (minecraft != null) minecraft.setScreen(new MixThePacksScreen(this));
        })
            .pos(tabX, launchMixButtonY)
            .size(sidebarWidth, tabHeight)
            .build();
        launchMixPacks.active = !blacklistModalOpen;
        addRenderableWidget(launchMixPacks);
        int contentStartYAbs = tabY;

        int startX = layoutX + sidebarWidth + SIDEBAR_GAP;
        int startY = contentStartYAbs;

        int row = 0;
        // buttonWidth leaves room for the Reset button (404 - 44 - 8 = 352 in the example), and
        // optionWidth also reserves the scrollbar gutter (338).
        int buttonWidth = contentPanelWidth - RESET_WIDTH - OPTION_RESET_GAP;
        int optionWidth = buttonWidth - CONTENT_SCROLLBAR_GUTTER;

        // The divider sits 8 px left of the content and is made even by lowering an odd value by
        // one. Its ends extend 4 px beyond the sidebar's height on each side.
        this.dividerX = startX - 8;
        if ((dividerX & 1) == 1) dividerX--;
        this.dividerTop = contentStartYAbs - 4;
        this.dividerBottom = contentStartYAbs + menuHeight + 4;

        if (tab == Tab.SUPPORT) {
            // Each link row is one rowOffset step (26 px) below the last; addLinkButton returns
            // the next row index.
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.donate", "https://donate.example/project");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.discord", "https://chat.example/invite");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.wiki", "https://wiki.example/docs");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.bug_report", "https://chat.example/invite");
        } else if (tab == Tab.BLACKLIST) {
            int inputHeight = 20;
            int addButtonWidth = 50;
            int inputWidth = contentPanelWidth - addButtonWidth - 10;
            String helpRaw = Component.translatable("punchy.config.blacklist.examples").getString();
            this.blacklistHelpX = startX;
            this.blacklistHelpY = startY + rowOffset(row);
            this.blacklistHelpWidth = contentPanelWidth;
            float helpScale = 1.0f;
            int helpLineHeight = (int) Math.ceil(font.lineHeight * helpScale);
            // Help text is wrapped by character count, not pixel width. approxCharWidth is the
            // panel width divided by the average width of the 26 lowercase letters, at least 10.
            // If the alphabet measured 156 px (6 px per letter), a 404 px panel would allow 67
            // characters per line.
            int approxCharWidth = Math.max(10, (int) (blacklistHelpWidth / (font.width("abcdefghijklmnopqrstuvwxyz") / 26.0f)));
            this.blacklistHelpLines = splitHelpText(helpRaw, approxCharWidth);
            this.blacklistHelpHeight = blacklistHelpLines.size() * helpLineHeight + 4;
            int helpOffset = blacklistHelpHeight;
            // The input field and the Add button sit below the help block, whose height is lines *
            // lineHeight + 4.
            this.blacklistInput = new EditBox(this.font, startX, startY + helpOffset + rowOffset(row), inputWidth, inputHeight, Component.translatable("punchy.config.blacklist.input"));
            this.blacklistInput.setValue(blacklistDraft);
            addRenderableWidget(this.blacklistInput);
            addRenderableWidget(Button.builder(Component.translatable("punchy.config.blacklist.add"), b -> handleAddBlacklist())
                .pos(startX + inputWidth + 10, startY + helpOffset + rowOffset(row))
                .size(addButtonWidth, inputHeight)
                .build());
            row++;
            if (data.itemBlacklist != null) {
                int minVisible = 4;
                int maxVisible = 5;
                // One row fewer once the list needs a scrollbar
                int visibleRows = data.itemBlacklist.size() >= maxVisible ? minVisible : maxVisible;
                // From five entries on, 7 px is taken from each row's label width to leave room
                // for the scrollbar.
                int scrollbarReserve = data.itemBlacklist.size() >= maxVisible ? 7 : 0;
                this.blacklistScrollbarReserve = scrollbarReserve;
                this.blacklistListStartY = startY + helpOffset + rowOffset(row);
                // The viewport is a whole number of rows minus the trailing gap, for example 4 *
                // 26 - 6 = 98 px.
                this.blacklistViewportHeight = visibleRows * blacklistEntryHeight - ROW_SPACING;
                for (String entry : data.itemBlacklist) {
                    // Null or blank entries get no row, so row indices stay contiguous with the
                    // parallel button lists.
                    if (entry == null || entry.isBlank()) continue;
                    int dualButtonWidth = 66;
                    int removeButtonWidth = 20;
                    int entryButtonWidth = contentPanelWidth - dualButtonWidth - removeButtonWidth - 10 - 10 - scrollbarReserve;
                    // The entry label is a disabled button used only as a framed text cell.
                    Button entryButton = Button.builder(Component.literal(entry), b -> {})
                        .pos(startX, blacklistListStartY + blacklistEntryButtons.size() * blacklistEntryHeight)
                        .size(entryButtonWidth, ROW_HEIGHT)
                        .build();
                    entryButton.active = false;
                    addRenderableWidget(entryButton);
                    // Each lambda captures its own entry string, so a toggle or removal acts on
                    // that entry whatever the list order is by then.
                    String entryKey = entry;
                    Button dualButton = Button.builder(blacklistDualLabel(isBlacklistDualHanded(entryKey)), b -> {
                            // Flips the flag and rebuilds so the button label shows the new state.
                            setBlacklistDualHanded(entryKey, !isBlacklistDualHanded(entryKey));
                            rebuild();
                        })
                        .pos(startX + entryButtonWidth + 10, blacklistListStartY + blacklistDualButtons.size() * blacklistEntryHeight)
                        .size(dualButtonWidth, ROW_HEIGHT)
                        .build();
                    addRenderableWidget(dualButton);
                    String removeKey = entry;
                    Button removeButton = Button.builder(Component.literal("X"), b -> {
                            // Removing an entry also drops its dual-handed flag, so the list and
                            // the map stay in step.
                            data.itemBlacklist.remove(removeKey);
                            if (data.blacklistApplyDualHanded != null) {
                                data.blacklistApplyDualHanded.remove(removeKey);
                            }
                            rebuild();
                        })
                        .pos(startX + entryButtonWidth + 10 + dualButtonWidth + 10, blacklistListStartY + blacklistRemoveButtons.size() * blacklistEntryHeight)
                        .size(removeButtonWidth, ROW_HEIGHT)
                        .build();
                    addRenderableWidget(removeButton);
                    blacklistEntryButtons.add(entryButton);
                    blacklistDualButtons.add(dualButton);
                    blacklistRemoveButtons.add(removeButton);
                    row++;
                }
                // Positions the rows against the fresh offset of 0 and hides any past the
                // viewport.
                updateBlacklistScroll();
            }
        } else if (tab == Tab.RENDERING) {
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.render_armor_arms_fp", () -> data.renderArmorArmsFP, v -> data.renderArmorArmsFP = v, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_enhanced_fire_arm_effects", () -> !data.disableEnhancedFireArmEffects, v -> data.disableEnhancedFireArmEffects = !v, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_blur_glow_at_dark", () -> data.enableBlurGlowAtDark, v -> data.enableBlurGlowAtDark = v, true);
        } else if (tab == Tab.ANIMATION) {
            // The done-row and seven-entry cap set a first viewport here. configureCenterScroll,
            // which runs after every branch, then computes the viewport again from the bottom
            // action row.
            int doneHeight = 24;
            int doneY = menuBottom - (doneHeight + 8);
            animationListStartY = startY;
            int maxVisibleEntries = 7;
            int viewportHeightRaw = Math.max(0, doneY - 12 - animationListStartY);
            animationViewportHeight = Math.min(viewportHeightRaw, maxVisibleEntries * animationEntryHeight - 4);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_particles", () -> data.enableParticles, v -> data.enableParticles = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_model_parts_glow", () -> data.enableModelPartsGlow, v -> data.enableModelPartsGlow = v, true);
            // A slider takes one option row like a toggle. The row++ inside the call moves past
            // it, so the matching Reset uses row - 1, placed 8 px down so the 26 px button is
            // centered in the 42 px row.
            AnimationSpeedSlider speedSlider = new AnimationSpeedSlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(speedSlider, speedSlider.getY());
            Button animationSpeedReset = Button.builder(Component.translatable("punchy.config.reset.option"), b -> {
                    // Reset restores 5.5, moves the slider to (5.5 - 0.5) / 6.5 ≈ 0.77 and pushes
                    // the speed live, just as dragging the slider does.
                    data.animationSpeed = 5.5f;
                    speedSlider.setSpeed(data.animationSpeed);
                    PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
                })
                .pos(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8)
                .size(RESET_WIDTH, 26)
                .build();
            registerAnimationWidget(animationSpeedReset, startY + optionRowOffset(row - 1) + 8);
            // This pairing lets renderStyledSliders draw a shared backdrop behind the slider and
            // its Reset.
            sliderResetButtons.put(speedSlider, animationSpeedReset);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_boat_fp_animations", () -> !data.disableBoatFirstPersonAnimations, v -> data.disableBoatFirstPersonAnimations = !v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.disable_new_keyframe_moves", () -> data.disableNewKeyframeMoves, v -> data.disableNewKeyframeMoves = v, false);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_custom_walk", () -> data.enableCustomWalk, v -> data.enableCustomWalk = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_sprint_arm_swing", () -> data.enableSprintArmSwing, v -> data.enableSprintArmSwing = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_fall_arm_animation", () -> data.enableFallArmAnimation, v -> data.enableFallArmAnimation = v, true);
            SprintArmSwingIntensitySlider sprintSwingSlider = new SprintArmSwingIntensitySlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(sprintSwingSlider, sprintSwingSlider.getY());
            Button sprintIntensityReset = Button.builder(Component.translatable("punchy.config.reset.option"), b -> {
                    // The default 1.0 puts the slider at its right end, shown as 100%.
                    data.sprintArmSwingIntensity = 1.0f;
                    sprintSwingSlider.setIntensity(data.sprintArmSwingIntensity);
                })
                .pos(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8)
                .size(RESET_WIDTH, 26)
                .build();
            registerAnimationWidget(sprintIntensityReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(sprintSwingSlider, sprintIntensityReset);
            SprintArmSwingSpeedSlider sprintSwingSpeedSlider = new SprintArmSwingSpeedSlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(sprintSwingSpeedSlider, sprintSwingSpeedSlider.getY());
            Button sprintSpeedReset = Button.builder(Component.translatable("punchy.config.reset.option"), b -> {
                    // 0.0 maps to the middle of the slider (0.5), shown as 0%.
                    data.sprintArmSwingSpeed = 0.0f;
                    sprintSwingSpeedSlider.setSpeed(data.sprintArmSwingSpeed);
                })
                .pos(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8)
                .size(RESET_WIDTH, 26)
                .build();
            registerAnimationWidget(sprintSpeedReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(sprintSwingSpeedSlider, sprintSpeedReset);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_crawl_animation", () -> data.enableCrawlAnimation, v -> data.enableCrawlAnimation = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_climb_animation", () -> data.enableClimbAnimation, v -> data.enableClimbAnimation = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_swim_animation", () -> data.enableSwimAnimation, v -> data.enableSwimAnimation = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_elytra_flight_animation", () -> data.enableElytraFlightAnimation, v -> data.enableElytraFlightAnimation = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_shake", () -> data.enableFreezeShake, v -> data.enableFreezeShake = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_arm_overlay", () -> data.enableFreezeArmOverlay, v -> data.enableFreezeArmOverlay = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_mud", () -> data.enableMud, v -> data.enableMud = v, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_burn", () -> data.enableBurn, v -> data.enableBurn = v, true);
            // Eighteen option rows in total. At 46 px each the content is 18 * 46 - 4 = 824 px
            // tall.
            animationRowCount = row;
            updateAnimationScroll();
        } else if (tab == Tab.PHYSICS) {
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_arm_physics", () -> !data.disableArmPhysics, v -> data.disableArmPhysics = !v, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_native_item_physics", () -> !data.disableNativeItemPhysics, v -> data.disableNativeItemPhysics = !v, true);
        } else if (tab == Tab.MODELS) {
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_boat_minecart_models", () -> !data.disableBoatMinecartRaftModels, v -> data.disableBoatMinecartRaftModels = !v, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_piston_models", () -> !data.disablePistonModels, v -> data.disablePistonModels = !v, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_chest_models", () -> !data.disableChestModels, v -> data.disableChestModels = !v, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_enchanting_table_models", () -> !data.disableEnchantingTableModels, v -> data.disableEnchantingTableModels = !v, true);
        } else if (tab == Tab.COMPAT) {
            // The spatial GUI row only appears when PunchyConfig reports the compat as available;
            // without it every later row moves up one.
            if (PunchyConfig.isSpatialGuiCompatAvailable()) {
                row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.spatial_gui_compat", () -> data.spatialGuiCompat, v -> data.spatialGuiCompat = v, true);
            }
            row = addInteractiveStuffCompatToggle(row, startX, startY, optionWidth);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.firstperson_hide_enabled", () -> data.firstPersonModelHideEnabled, v -> data.firstPersonModelHideEnabled = v, true);
            // The pitch slider is placed by hand at the current row, so the row++ below is what
            // moves past it.
            int pitchSliderY = startY + optionRowOffset(row);
            FirstPersonHidePitchSlider hidePitchSlider = new FirstPersonHidePitchSlider(startX, pitchSliderY, optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(hidePitchSlider, hidePitchSlider.getY());
            Button pitchReset = Button.builder(Component.translatable("punchy.config.reset.option"), b -> {
                    // 60 degrees maps to a slider value of 60 / 90 ≈ 0.67.
                    data.firstPersonModelHidePitch = 60.0f;
                    hidePitchSlider.setPitch(data.firstPersonModelHidePitch);
                })
                .pos(startX + optionWidth + OPTION_RESET_GAP, pitchSliderY + 8)
                .size(RESET_WIDTH, 26)
                .build();
            registerAnimationWidget(pitchReset, pitchSliderY + 8);
            sliderResetButtons.put(hidePitchSlider, pitchReset);
            row++;
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_mod", () -> data.enableMod, v -> data.enableMod = v, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_tuning", () -> data.enableTuning, v -> data.enableTuning = v, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.bettercombat_compat", () -> data.bettercombatCompat, v -> data.bettercombatCompat = v, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.swordblocking_compat", () -> data.swordBlockingCompat, v -> data.swordBlockingCompat = v, false);
        }

        // Reset and Done sit 20 px above menuBottom; configureCenterScroll takes this as the lower
        // limit of the option viewport.
        int bottomY = menuBottom - 20;

        updateMainPanelBounds(layoutX, menuTop, layoutWidth, menuBottom);
        // Runs for every tab. It sizes the shared viewport from the row count and clamps the
        // offset; on tabs with few rows the maximum scroll is 0, so no scrollbar appears.
        configureCenterScroll(row, startY, bottomY);
        // The profiles pane builds its list, name field and buttons, then the bottom actions. The
        // other tabs zero the list size so drawProfileListPanel and the wheel handler ignore the
        // list.
        if (tab == Tab.PROFILES) {
            initProfilesPanel(startX, startY, bottomY);
            // Centers the selection on the active profile each time the profiles tab is built.
            refreshProfiles(true);
            updateProfileRowButtons();
            // A non-empty draft replaces the name that refreshProfiles put in the field, so typed
            // text survives a rebuild.
            if (!profileNameDraft.isEmpty()) {
                profileNameInput.setValue(profileNameDraft);
            }
        } else {
            profileListH = 0;
            profileListW = 0;
            initBottomActions(startX, bottomY);
        }
        // Order matters here: the base widgets are hidden first, so the search box added
        // afterwards stays visible and clickable.
        if (blacklistModalOpen) {
            suppressBaseWidgetsForBlacklistModal();
            initBlacklistModalWidgets();
        }
    }

    /**
     * Vertical offset of a 26 px row; row 3 gives 78.
     */
    private int rowOffset(int row) {
        return row * (ROW_HEIGHT + ROW_SPACING);
    }

    /**
     * Vertical offset of a 46 px option row; row 3 gives 138.
     */
    private int optionRowOffset(int row) {
        return row * FEATURE_STEP;
    }

    /**
     * Records the widget's unscrolled y so updateAnimationScroll can move it later. The widget is
     * placed at the current scroll right away, so it appears in the right spot before the next
     * update.
     */
    private <T extends AbstractWidget> T registerAnimationWidget(T widget, int baseY) {
        animationWidgets.add(widget);
        animationWidgetBaseY.add(baseY);
        widget.setY(baseY - animationScrollOffset);
        addRenderableWidget(widget);
        return widget;
    }

    /**
     * Fits as many 46 px rows as will end 8 px above doneY. With startY 65 and doneY 305 that is
     * (297 - 65 + 4) / 46 = 5 rows, a viewport of 5 * 46 - 4 = 226 px. The 18 animation rows give
     * 824 px of content and a maximum scroll of 598; a 4-row tab gives 180 px and 0.
     */
    private void configureCenterScroll(int rowCount, int startY, int doneY) {
        animationListStartY = startY;
        int availableBottomRaw = doneY - 8;
        int viewportRows = Math.max(0, (availableBottomRaw - animationListStartY + FEATURE_SPACING) / FEATURE_STEP);
        animationViewportHeight = Math.max(0, viewportRows * FEATURE_STEP - FEATURE_SPACING);
        animationRowCount = Math.max(0, rowCount);
        int totalContentHeight = animationRowCount * animationEntryHeight - 4;
        int maxScroll = Math.max(0, totalContentHeight - animationViewportHeight);
        animationScrollOffset = clamp(animationScrollOffset, 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Stacks, from top to bottom, the profile list, the name field, the Save/Load row, the Delete
     * row and the Open folder row, then the Reset/Done row at doneY. The list gets whatever height
     * is left after 86 px of controls and the gaps, in 14 px rows, between one and six rows.
     */
    private void initProfilesPanel(int contentStartX, int startY, int doneY) {
        int panelPadding = 0;
        profilePanelX = contentStartX;
        profilePanelY = startY;
        profileListX = contentStartX + panelPadding;
        profileListW = profilePanelWidth;

        int listRowHeight = 14;
        int maxListRows = 6;
        int minListRows = 1;

        profileListY = startY;
        int controlsGap = 2;
        int listToControlsGap = 6;
        int controlsToActionsGap = 6;
        int controlsHeight = 20 * 4 + controlsGap * 3;

        // Example with startY 65 and doneY 305: the limit is 305 - 6 - 20 - 6 - 86 = 187, leaving
        // 122 px, and 122 / 14 = 8 rows is capped to 6. The list is then 84 px, and the name field
        // sits at 155, Save/Load at 177, Delete at 199 and Open folder at 221.
        int listBottomLimit = doneY - controlsToActionsGap - 20 - listToControlsGap - controlsHeight;
        int listHeightAvailable = Math.max(listRowHeight, listBottomLimit - profileListY);
        int maxRowsFromHeight = Math.max(minListRows, Math.min(maxListRows, listHeightAvailable / listRowHeight));
        profileListH = maxRowsFromHeight * listRowHeight;

        int nameFieldY = profileListY + profileListH + listToControlsGap;
        int saveLoadRowY = nameFieldY + 20 + controlsGap;
        int deleteFolderRowY = saveLoadRowY + 20 + controlsGap;
        int openFolderRowY = deleteFolderRowY + 20 + controlsGap;

        // Each row button selects by its visible index plus the current scroll, so the same
        // buttons serve every scroll position.
        for (int row = 0; row < maxRowsFromHeight; row++) {
            int rowIndex = row;
            Button rowButton = addRenderableWidget(Button.builder(Component.empty(), b -> selectProfileAtVisibleRow(rowIndex))
                .pos(profileListX, profileListY + row * listRowHeight)
                .size(profileListW, listRowHeight - 1)
                .build());
            profileRowButtons.add(rowButton);
        }

        profileNameInput = addRenderableWidget(new EditBox(
            this.font,
            contentStartX,
            nameFieldY,
            profilePanelWidth,
            20,
            Component.translatable("punchy.tuning.ui.profile_name")
        ));
        profileNameInput.setMaxLength(64);

        int halfWidth = (profilePanelWidth - 6) / 2;
        // Save runs the typed name through ConfigProfileManager.sanitizeProfileName and falls back
        // to a fixed name when nothing usable remains. On success that profile becomes active, the
        // list is reloaded, and the saved entry is selected and scrolled into view.
        profileSaveButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.save_profile"), b -> {
                String requested = profileNameInput.getValue();
                String profileName = ConfigProfileManager.sanitizeProfileName(requested);
                if (profileName.isBlank()) {
                    profileName = "config_profile";
                    // The field shows the fallback name, so it displays what was actually saved.
                    profileNameInput.setValue(profileName);
                }
                boolean saved = ConfigProfileManager.saveCurrentAs(profileName, data);
                if (saved) {
                    ConfigProfileManager.setActiveProfileName(profileName);
                    activeProfileName = profileName;
                    refreshProfiles(false);
                    selectProfileByName(profileName);
                    updateProfileRowButtons();
                }
            })
            .pos(contentStartX, saveLoadRowY)
            .size(halfWidth, 20)
            .build());

        // Load does nothing when no profile is selected or the load returns null. Otherwise it
        // marks the profile active and copies its values into data.
        profileLoadButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.load_profile"), b -> {
                String selectedName = selectedProfileName();
                PunchyConfig.Data loaded = selectedName == null ? null : ConfigProfileManager.load(selectedName);
                if (loaded != null) {
                    ConfigProfileManager.setActiveProfileName(selectedName);
                    activeProfileName = selectedName;
                    // The copy happens before the rebuild so every widget is recreated from the
                    // loaded values.
                    applyProfileDataIntoCurrent(loaded);
                    rebuild();
                }
            })
            .pos(contentStartX + halfWidth + 6, saveLoadRowY)
            .size(profilePanelWidth - halfWidth - 6, 20)
            .build());

        // Deletion goes through a confirmation screen; drawStyledButton draws this button in the
        // destructive style.
        profileDeleteButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.delete_profile"), b -> openDeleteProfileConfirm())
            .pos(contentStartX, deleteFolderRowY)
            .size(profilePanelWidth, 20)
            .build());

        int folderButtonWidth = profilePanelWidth;
        int folderButtonHeight = 20;
        int folderButtonOffsetX = 0;
        profileOpenFolderButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.open_profiles_folder"), b -> openConfigProfilesFolder())
            .pos(contentStartX + folderButtonOffsetX, openFolderRowY)
            .size(folderButtonWidth, folderButtonHeight)
            .build());

        initBottomActions(contentStartX, doneY);
    }

    /**
     * Reset and Done split the content width: the left half minus a 6 px gap, and the rest. Reset
     * restores defaults into data and rebuilds; Done saves and returns to the parent.
     */
    private void initBottomActions(int contentStartX, int doneY) {
        int bottomButtonWidth = (profilePanelWidth - 6) / 2;
        addRenderableWidget(Button.builder(Component.translatable("punchy.config.reset"), b -> {
                resetAll();
                rebuild();
            })
            .pos(contentStartX, doneY)
            .size(bottomButtonWidth, 20)
            .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> saveAndClose())
            .pos(contentStartX + bottomButtonWidth + 6, doneY)
            .size(profilePanelWidth - bottomButtonWidth - 6, 20)
            .build());
    }

    /**
     * Frames derived from the sidebar layout. With layoutX 50, width 560, menuTop 65 and
     * menuBottom 325, the outer window spans 40..600 by 59..335, the sidebar 46..174 and the
     * center column 182..594, both 61..329.
     */
    private void updateMainPanelBounds(int layoutX, int menuTop, int layoutWidth, int menuBottom) {
        mainPanelLeft = layoutX - 10;
        mainPanelRight = mainPanelLeft + layoutWidth;
        mainPanelTop = menuTop - 6;
        mainPanelBottom = menuBottom + 10;

        leftPanelLeft = layoutX - 4;
        leftPanelRight = layoutX + sidebarWidth + 4;
        leftPanelTop = menuTop - 4;
        leftPanelBottom = menuBottom + 4;

        centerPanelLeft = layoutX + sidebarWidth + SIDEBAR_GAP - 4;
        centerPanelRight = mainPanelRight - 6;
        centerPanelTop = menuTop - 4;
        centerPanelBottom = menuBottom + 4;

        rightPanelTop = 0;
        rightPanelBottom = 0;
        rightPanelLeft = 0;
        rightPanelRight = 0;
    }

    /**
     * Reloads the names and the active profile, and drops an active name that is not listed, both
     * here and in ConfigProfileManager. When centering, or when the old index is out of range, the
     * selection moves to the active profile; without one it becomes -1 when centering and 0
     * otherwise. The name field then mirrors the selection.
     */
    private void refreshProfiles(boolean centerSelection) {
        profiles = ConfigProfileManager.listProfiles();
        activeProfileName = ConfigProfileManager.getActiveProfileName();
        if (activeProfileName != null && !profiles.contains(activeProfileName)) {
            activeProfileName = null;
            ConfigProfileManager.setActiveProfileName(null);
        }

        // The clamp runs before the empty check, so an emptied list also resets the scroll to 0.
        int maxScroll = Math.max(0, profiles.size() - profileRowButtons.size());
        profileListScroll = Mth.clamp(profileListScroll, 0, maxScroll);

        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameInput != null) {
                profileNameInput.setValue("");
            }
            return;
        }
        if (centerSelection || selectedProfile < 0 || selectedProfile >= profiles.size()) {
            if (activeProfileName != null) {
                selectedProfile = profiles.indexOf(activeProfileName);
            } else {
                selectedProfile = centerSelection ? -1 : 0;
            }
            // Keeps the index within -1..size-1 whatever the branch above produced.
            selectedProfile = Mth.clamp(selectedProfile, -1, profiles.size() - 1);
        }

        ensureSelectedVisibleInProfileList();

        String selectedName = selectedProfileName();
        if (profileNameInput != null) {
            profileNameInput.setValue(selectedName == null ? "" : selectedName);
        }
    }

    /**
     * Rows past the end stay visible but disabled and blank, so the list keeps a fixed height. The
     * active profile is prefixed with "> ".
     */
    private void updateProfileRowButtons() {
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            int profileIndex = profileListScroll + i;

            if (profileIndex < 0 || profileIndex >= profiles.size()) {
                rowButton.visible = true;
                rowButton.active = false;
                rowButton.setMessage(Component.empty());
                continue;
            }

            String profile = profiles.get(profileIndex);
            boolean active = profile != null && profile.equals(activeProfileName);
            String prefix = active ? "> " : "";
            rowButton.visible = true;
            rowButton.active = true;
            rowButton.setMessage(Component.literal(prefix + profile));
        }
    }

    /**
     * Clicks on blank rows past the end of the list are ignored. A valid click also copies the
     * name into the field.
     */
    private void selectProfileAtVisibleRow(int rowIndex) {
        int absoluteIndex = profileListScroll + rowIndex;
        if (absoluteIndex < 0 || absoluteIndex >= profiles.size()) {
            return;
        }

        selectedProfile = absoluteIndex;
        String selected = selectedProfileName();
        if (selected != null && profileNameInput != null) {
            profileNameInput.setValue(selected);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Scrolls only as far as needed to show the selection. With 10 profiles and 6 rows, selecting
     * index 8 from scroll 0 sets the scroll to 8 - 6 + 1 = 3, within the limit of 10 - 6 = 4.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }

        int visibleRows = profileRowButtons.size();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visibleRows) {
            profileListScroll = selectedProfile - visibleRows + 1;
        }

        int maxScroll = Math.max(0, profiles.size() - visibleRows);
        profileListScroll = Mth.clamp(profileListScroll, 0, maxScroll);
    }

    private String selectedProfileName() {
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    /**
     * Matches names exactly. An unknown, null or blank name leaves the selection unchanged.
     */
    private void selectProfileByName(String profileName) {
        if (profileName == null || profileName.isBlank()) {
            return;
        }
        for (int i = 0; i < profiles.size(); i++) {
            if (profileName.equals(profiles.get(i))) {
                selectedProfile = i;
                ensureSelectedVisibleInProfileList();
                if (profileNameInput != null) {
                    profileNameInput.setValue(profileName);
                }
                return;
            }
        }
    }

    /**
     * Captures the name before switching screens, so the callback deletes the entry that was
     * selected when the question was asked. Either answer returns to this screen.
     */
    private void openDeleteProfileConfirm() {
        String selectedName = selectedProfileName();
        if (selectedName == null || minecraft == null) {
            return;
        }

        Minecraft client = minecraft;
        client.setScreen(new ConfirmScreen(
            confirmed -> {
                // The list is refreshed only when deleteProfile reports success, so a failed
                // delete leaves the list as it was.
                if (confirmed && ConfigProfileManager.deleteProfile(selectedName)) {
                    refreshProfiles(true);
                    updateProfileRowButtons();
                }
                client.setScreen(this);
            },
            Component.translatable("punchy.tuning.ui.confirm_delete_profile.title"),
            Component.translatable("punchy.tuning.ui.confirm_delete_profile.message", selectedName),
            Component.translatable("punchy.tuning.ui.confirm_delete_profile.confirm"),
            Component.translatable("gui.cancel")
        ));
    }

    /**
     * Half-open bounds matching the area covered by the row buttons.
     */
    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        return mouseX >= profileListX
            && mouseX < profileListX + profileListW
            && mouseY >= profileListY
            && mouseY < profileListY + profileListH;
    }

    /**
     * Copies settings from source into data one field at a time; the animation pack maps are not
     * copied here, because saveAndClose takes them from the live config. The blacklist list and
     * map go into new containers, so later edits here do not change the loaded object.
     */
    private void applyProfileDataIntoCurrent(PunchyConfig.Data source) {
        if (source == null) {
            return;
        }

        data.renderArmorArmsFP = source.renderArmorArmsFP;
        data.interactiveStuffCompat = source.interactiveStuffCompat;
        data.spatialGuiCompat = source.spatialGuiCompat;
        data.bettercombatCompat = source.bettercombatCompat;
        data.swordBlockingCompat = source.swordBlockingCompat;
        data.animationSpeed = source.animationSpeed;
        data.enableMod = source.enableMod;
        data.enableTuning = source.enableTuning;
        data.disableResourcePackModelParts = source.disableResourcePackModelParts;
        data.disableArmPhysics = source.disableArmPhysics;
        data.disableNativeItemPhysics = source.disableNativeItemPhysics;
        data.disableBoatMinecartRaftModels = source.disableBoatMinecartRaftModels;
        data.disablePistonModels = source.disablePistonModels;
        data.disableChestModels = source.disableChestModels;
        data.disableEnchantingTableModels = source.disableEnchantingTableModels;
        data.disableBoatFirstPersonAnimations = source.disableBoatFirstPersonAnimations;
        data.disableNewKeyframeMoves = source.disableNewKeyframeMoves;
        data.disableEnhancedFireArmEffects = source.disableEnhancedFireArmEffects;
        data.enableBlurGlowAtDark = source.enableBlurGlowAtDark;
        data.enableCrawlAnimation = source.enableCrawlAnimation;
        data.enableClimbAnimation = source.enableClimbAnimation;
        data.enableSwimAnimation = source.enableSwimAnimation;
        data.enableElytraFlightAnimation = source.enableElytraFlightAnimation;
        data.enableCustomWalk = source.enableCustomWalk;
        data.enableSprintArmSwing = source.enableSprintArmSwing;
        data.enableFallArmAnimation = source.enableFallArmAnimation;
        data.sprintArmSwingIntensity = source.sprintArmSwingIntensity;
        data.sprintArmSwingSpeed = source.sprintArmSwingSpeed;
        data.enableFreezeShake = source.enableFreezeShake;
        data.enableFreezeArmOverlay = source.enableFreezeArmOverlay;
        data.enableMud = source.enableMud;
        data.enableSweat = source.enableSweat;
        data.enableBurn = source.enableBurn;
        data.enableParticles = source.enableParticles;
        data.enableModelPartsGlow = source.enableModelPartsGlow;
        data.firstPersonModelHideEnabled = source.firstPersonModelHideEnabled;
        data.firstPersonModelHidePitch = source.firstPersonModelHidePitch;
        data.itemBlacklist = source.itemBlacklist == null ? new ArrayList<>() : new ArrayList<>(source.itemBlacklist);
        data.blacklistApplyDualHanded = source.blacklistApplyDualHanded == null ? new LinkedHashMap<>() : new LinkedHashMap<>(source.blacklistApplyDualHanded);
        // The loaded speed takes effect at once, as it does after a slider drag or a Reset.
        PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
    }

    /**
     * Creates the profiles directory if it does not exist and asks the desktop to open it. Without
     * desktop support, or on any error, nothing happens.
     */
    private void openConfigProfilesFolder() {
        try {
            Path directory = ConfigProfileManager.profilesDirectoryPath();
            Files.createDirectories(directory);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(directory.toFile());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides and disables every current widget. It runs before the modal's search box is added, so
     * that box is the only live widget while the modal is open.
     */
    private void suppressBaseWidgetsForBlacklistModal() {
        for (GuiEventListener child : children()) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            widget.active = false;
            widget.visible = false;
        }
    }

    /**
     * Adds one option row: a toggle that flips the setting through getter and setter, and a 44 x
     * 26 Reset 8 px lower that writes defaultValue and relabels the toggle. Both are registered
     * for center scrolling, and the next row index is returned.
     */
    private int addToggleWithResetScrollable(int row, int startX, int startY, int buttonWidth, String labelKey, BooleanSupplier getter, Consumer<Boolean> setter, boolean defaultValue) {
        int rowY = startY + optionRowOffset(row);
        Button toggle = createToggleButton(startX, rowY, buttonWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, rowY);
        Button reset = Button.builder(Component.translatable("punchy.config.reset.option"), b -> {
                setter.accept(defaultValue);
                toggle.setMessage(toggleLabel(labelKey, defaultValue));
            })
            .pos(startX + buttonWidth + OPTION_RESET_GAP, rowY + 8)
            .size(RESET_WIDTH, 26)
            .build();
        registerAnimationWidget(reset, rowY + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * Lowercases the typed text, trims it and drops one trailing colon, then accepts either a bare
     * namespace or a namespace:path pattern. "MyMod:" becomes "mymod" and is checked as a
     * namespace; "mymod:sword_*" passes as a pattern. "a:b:c" and ":x" are rejected silently, and
     * the field keeps what was typed.
     */
    private void handleAddBlacklist() {
        if (blacklistInput == null) return;
        String value = blacklistInput.getValue();
        if (value == null) return;
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) return;
        if (trimmed.endsWith(":")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.indexOf(':') >= 0) {
            if (!isValidNamespacedBlacklistPattern(trimmed)) return;
        } else if (!isValidNamespace(trimmed)) {
            return;
        }
        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        // Duplicates are not added twice, and putIfAbsent keeps any dual-handed flag already set
        // for the entry.
        if (!data.itemBlacklist.contains(trimmed)) {
            data.itemBlacklist.add(trimmed);
        }
        data.blacklistApplyDualHanded.putIfAbsent(trimmed, false);
        blacklistDraft = "";
        blacklistInput.setValue("");
        rebuild();
    }

    /**
     * Accepts only lowercase letters, digits, '_', '-' and '.'. Null or blank input fails.
     */
    private static boolean isValidNamespace(String ns) {
        if (ns == null || ns.isBlank()) return false;
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            boolean ok =
                (c >= 'a' && c <= 'z') ||
                (c >= '0' && c <= '9') ||
                c == '_' || c == '-' || c == '.';
            if (!ok) return false;
        }
        return true;
    }

    private static boolean isValidNamespacedBlacklistPattern(String pattern) {
        if (pattern == null || pattern.isBlank()) return false;
        int firstColon = pattern.indexOf(':');
        if (firstColon <= 0 || firstColon != pattern.lastIndexOf(':')) {
            return false;
        }
        String ns = pattern.substring(0, firstColon);
        String path = pattern.substring(firstColon + 1);
        if (!isValidNamespace(ns) || path.isBlank()) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean ok =
                (c >= 'a' && c <= 'z') ||
                (c >= '0' && c <= '9') ||
                c == '_' || c == '-' || c == '.' || c == '/' || c == '*' || c == '?';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Builds the catalog on first use and applies the remembered search and namespace filter. It
     * then starts both lists at the top and rebuilds, which hides the base widgets and adds the
     * search box.
     */
    private void openBlacklistModal() {
        blacklistModalOpen = true;
        ensureBlacklistCatalog();
        refreshBlacklistFilteredEntries();
        blacklistModalScrollOffset = 0;
        blacklistNamespaceScrollOffset = 0;
        rebuild();
    }

    private void closeBlacklistModal() {
        if (!blacklistModalOpen) return;
        blacklistModalOpen = false;
        rebuild();
    }

    /**
     * Only the search box is a real widget; everything else in the modal is painted and hit-tested
     * by hand. Its responder filters again on every keystroke and returns the list to the top. In
     * a 640 x 360 GUI the box spans 64..576 at y 67.
     */
    private void initBlacklistModalWidgets() {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();
        int searchX = blacklistModalLeft + 14;
        int searchW = Math.max(140, blacklistModalRight - 14 - searchX);
        int searchY = blacklistModalTop + 38;
        blacklistSearchInput = new EditBox(
                this.font,
                searchX,
                searchY,
                searchW,
                20,
                Component.translatable("punchy.config.blacklist.search")
        );
        blacklistSearchInput.setValue(blacklistSearchDraft);
        blacklistSearchInput.setHint(Component.translatable("punchy.config.blacklist.search"));
        blacklistSearchInput.setResponder(value -> {
            blacklistSearchDraft = value == null ? "" : value;
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
        });
        addRenderableWidget(blacklistSearchInput);
    }

    /**
     * Fills the catalog once per screen from the item registry, skipping air. The display name is
     * the stack's hover name, falling back to the id text when that is blank or the lookup throws;
     * if the stack cannot be built, the icon stays empty. Namespaces are gathered in a
     * LinkedHashSet, so each gets one chip, named by resolveModDisplayName and sorted by that
     * name.
     */
    private void ensureBlacklistCatalog() {
        if (!blacklistCatalogEntries.isEmpty()) return;
        Set<String> modNamespaces = new LinkedHashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) continue;
            ItemStack stack = ItemStack.EMPTY;
            String itemNameRaw = id.toString();
            try {
                stack = new ItemStack(item);
                String translated = stack.getHoverName().getString();
                if (translated != null && !translated.isBlank()) {
                    itemNameRaw = translated;
                }
            } catch (Throwable ignored) {
            }
            String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
            String idLower = id.toString().toLowerCase(Locale.ROOT);
            blacklistCatalogEntries.add(new BlacklistCatalogEntry(
                    idLower,
                    namespace,
                    itemNameRaw,
                    itemNameRaw.toLowerCase(Locale.ROOT),
                    stack
            ));
            modNamespaces.add(namespace);
        }
        blacklistCatalogEntries.sort((a, b) -> {
            int nameCmp = a.displayName.compareToIgnoreCase(b.displayName);
            if (nameCmp != 0) return nameCmp;
            return a.id.compareTo(b.id);
        });
        for (String namespace : modNamespaces) {
            blacklistModFilters.add(new BlacklistModFilter(namespace, resolveModDisplayName(namespace)));
        }
        this.blacklistModFilters.sort((a, b) -> a.displayName.compareToIgnoreCase(b.displayName));
    }

    /**
     * Keeps the entries in the selected namespace, or all entries when there is none, whose id or
     * lowercased name contains the trimmed, lowercased search. Enabled entries sort first, then by
     * name ignoring case, then by id, so toggling an item moves it.
     */
    private void refreshBlacklistFilteredEntries() {
        blacklistFilteredEntries.clear();
        String search = blacklistSearchDraft == null ? "" : blacklistSearchDraft.trim().toLowerCase(Locale.ROOT);
        for (BlacklistCatalogEntry entry : blacklistCatalogEntries) {
            if (!blacklistSelectedNamespace.isBlank() && !blacklistSelectedNamespace.equals(entry.namespace)) {
                continue;
            }
            if (!search.isEmpty()
                    && !entry.id.contains(search)
                    && !entry.searchName.contains(search)) {
                continue;
            }
            blacklistFilteredEntries.add(entry);
        }
        blacklistFilteredEntries.sort((a, b) -> {
            boolean aEnabled = isBlacklistEnabled(a.id);
            boolean bEnabled = isBlacklistEnabled(b.id);
            if (aEnabled != bEnabled) {
                return aEnabled ? -1 : 1;
            }
            int nameCmp = a.displayName.compareToIgnoreCase(b.displayName);
            if (nameCmp != 0) return nameCmp;
            return a.id.compareTo(b.id);
        });
        // This clamp uses the limit from the last draw; the next draw clamps again against the new
        // list size.
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, Math.max(0, blacklistModalMaxScroll));
    }

    /**
     * Centers a modal of at most 540 x 302. For 640 x 360 that is 50..590 by 29..331, with list
     * edges at 64 and 576 and a close box at 562..582 by 37..57. The two 98 px footer buttons are
     * centered with an 8 px gap: Reset at 218..316 and Done at 324..422, both at 305..323.
     */
    private void computeBlacklistModalLayout() {
        int modalWidth = Math.min(540, this.width - 12);
        int modalHeight = Math.min(302, this.height - 12);
        this.blacklistModalLeft = (this.width - modalWidth) / 2;
        this.blacklistModalTop = (this.height - modalHeight) / 2;
        this.blacklistModalRight = this.blacklistModalLeft + modalWidth;
        this.blacklistModalBottom = this.blacklistModalTop + modalHeight;
        this.blacklistListLeft = this.blacklistModalLeft + 14;
        this.blacklistListRight = this.blacklistModalRight - 14;
        this.blacklistCloseButtonLeft = this.blacklistModalRight - 28;
        this.blacklistCloseButtonTop = this.blacklistModalTop + 8;
        this.blacklistCloseButtonRight = this.blacklistCloseButtonLeft + 20;
        this.blacklistCloseButtonBottom = this.blacklistCloseButtonTop + 20;
        int footerButtonWidth = 98;
        int footerButtonHeight = 18;
        int footerGap = 8;
        int footerTotalWidth = footerButtonWidth * 2 + footerGap;
        int footerStartX = this.blacklistModalLeft + (modalWidth - footerTotalWidth) / 2;
        int footerY = this.blacklistModalBottom - 26;
        this.blacklistResetButtonLeft = footerStartX;
        this.blacklistResetButtonTop = footerY;
        this.blacklistResetButtonRight = footerStartX + footerButtonWidth;
        this.blacklistResetButtonBottom = footerY + footerButtonHeight;
        this.blacklistDoneButtonLeft = this.blacklistResetButtonRight + footerGap;
        this.blacklistDoneButtonTop = footerY;
        this.blacklistDoneButtonRight = this.blacklistDoneButtonLeft + footerButtonWidth;
        this.blacklistDoneButtonBottom = footerY + footerButtonHeight;
    }

    /**
     * Replaces a null list or map with an empty one before an edit, so the edits below never need
     * their own null checks.
     */
    private void ensureBlacklistDataStructures() {
        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
    }

    private boolean isBlacklistEnabled(String entry) {
        if (entry == null || entry.isBlank() || data.itemBlacklist == null) return false;
        return data.itemBlacklist.contains(entry);
    }

    /**
     * Removes every copy of the entry, then inserts it at the front, so it appears once and first
     * in the saved list.
     */
    private void moveBlacklistEntryToTop(String entry) {
        ensureBlacklistDataStructures();
        data.itemBlacklist.removeIf(existing -> entry.equals(existing));
        data.itemBlacklist.add(0, entry);
    }

    /**
     * Disabling removes the entry and its dual flag. Enabling puts the entry first, with dual off
     * unless a flag already existed, and scrolls to the top, where enabled items are sorted.
     */
    private void toggleBlacklistEnabled(String entry) {
        if (entry == null || entry.isBlank()) return;
        ensureBlacklistDataStructures();
        if (isBlacklistEnabled(entry)) {
            data.itemBlacklist.removeIf(existing -> entry.equals(existing));
            data.blacklistApplyDualHanded.remove(entry);
        } else {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.putIfAbsent(entry, false);
            blacklistModalScrollOffset = 0;
        }
        refreshBlacklistFilteredEntries();
    }

    /**
     * On an item that is not listed yet, Dual both lists it and turns dual on. On a listed item it
     * only flips the flag, and a missing flag counts as off, so the first flip turns it on.
     */
    private void toggleBlacklistDual(String entry) {
        if (entry == null || entry.isBlank()) return;
        ensureBlacklistDataStructures();
        if (!isBlacklistEnabled(entry)) {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.put(entry, true);
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
            return;
        }
        boolean newValue = !Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
        data.blacklistApplyDualHanded.put(entry, newValue);
    }

    /**
     * Clicking the selected chip clears the filter; any other chip replaces it. Namespaces that
     * fail isValidNamespace are ignored.
     */
    private void toggleBlacklistNamespace(String namespace) {
        if (!isValidNamespace(namespace)) return;
        if (namespace.equals(blacklistSelectedNamespace)) {
            blacklistSelectedNamespace = "";
        } else {
            blacklistSelectedNamespace = namespace;
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Uses the platform's mod name unless it is blank or only the namespace in a different case;
     * otherwise the namespace is humanized. The vanilla namespace gets a fixed name.
     */
    private String resolveModDisplayName(String namespace) {
        if (namespace == null || namespace.isBlank()) return "";
        if ("minecraft".equals(namespace)) return "Minecraft";
        String resolved = Services.PLATFORM.getModDisplayName(namespace);
        if (resolved != null && !resolved.isBlank() && !resolved.equalsIgnoreCase(namespace)) {
            return resolved;
        }
        return humanizeNamespace(namespace);
    }

    /**
     * Turns '_' and '-' into spaces and capitalizes the first letter after each space, so
     * "my_cool-mod" becomes "My Cool Mod". Repeated separators leave repeated spaces.
     */
    private static String humanizeNamespace(String namespace) {
        String normalized = namespace.replace('_', ' ').replace('-', ' ').trim();
        if (normalized.isBlank()) return namespace;
        StringBuilder out = new StringBuilder(normalized.length());
        boolean capitalize = true;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == ' ') {
                out.append(c);
                capitalize = true;
                continue;
            }
            if (capitalize) {
                out.append(Character.toUpperCase(c));
                capitalize = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * False for an empty filter result, so the bulk Enable button then reads Off.
     */
    private boolean allFilteredEnabled() {
        if (blacklistFilteredEntries.isEmpty()) return false;
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id)) return false;
        }
        return true;
    }

    /**
     * True only when every filtered entry is both listed and dual.
     */
    private boolean allFilteredDual() {
        if (blacklistFilteredEntries.isEmpty()) return false;
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id)) return false;
            if (!isBlacklistDualHanded(entry.id)) return false;
        }
        return true;
    }

    /**
     * Enabling walks the filtered list backwards, moving each entry to the front, so they end up
     * at the top in filtered order: [a, b, c] is handled c, b, a and the list then begins a, b, c.
     * Existing dual flags are kept. Disabling removes each entry and its flag.
     */
    private void setFilteredEnableAll(boolean enabled) {
        if (blacklistFilteredEntries.isEmpty()) return;
        ensureBlacklistDataStructures();
        if (enabled) {
            for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
                BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
                moveBlacklistEntryToTop(entry.id);
                data.blacklistApplyDualHanded.putIfAbsent(entry.id, false);
            }
        } else {
            for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
                data.itemBlacklist.removeIf(current -> entry.id.equals(current));
                data.blacklistApplyDualHanded.remove(entry.id);
            }
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Sets the dual flag of every filtered entry to the given value. Entries not yet listed are
     * listed at the front in filtered order, as in setFilteredEnableAll. Turning dual off leaves
     * entries listed.
     */
    private void setFilteredDualAll(boolean dual) {
        if (blacklistFilteredEntries.isEmpty()) return;
        ensureBlacklistDataStructures();
        for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
            if (!isBlacklistEnabled(entry.id)) {
                moveBlacklistEntryToTop(entry.id);
            }
            data.blacklistApplyDualHanded.put(entry.id, dual);
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Restores only the blacklist list and the dual map from a fresh default Data; the rest of
     * data is left as it is.
     */
    private void resetBlacklistOnly() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Inclusive on all four edges, so a point on a border shared by two hitboxes matches whichever
     * is tested first.
     */
    private boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Builds a full-width 20 px link row. The donate button is remembered so renderStyledButtons
     * can draw it in the accent style.
     */
    private int addLinkButton(int row, int startX, int startY, int buttonWidth, String labelKey, String url) {
        int rowY = startY + rowOffset(row);
        Button button = addRenderableWidget(Button.builder(Component.translatable(labelKey), b -> openLink(url))
            .pos(startX, rowY)
            .size(buttonWidth, 20)
            .build());
        if ("punchy.config.support.donate".equals(labelKey)) {
            supportDonateButton = button;
        }
        return row + 1;
    }

    /**
     * Asks for confirmation first. The callback opens the link only if confirmed and then always
     * returns to this screen.
     */
    private void openLink(String url) {
        if (url == null || url.isBlank() || minecraft == null) {
            return;
        }
        Minecraft client = minecraft;
        client.setScreen(new ConfirmLinkScreen(confirmed -> {
            if (confirmed) {
                openUri(url);
            }
            client.setScreen(this);
        }, url, true));
    }

    /**
     * Opens the link in the system browser when the desktop and its browse action are supported. A
     * malformed URI or any other error is swallowed.
     */
    private static void openUri(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }

            desktop.browse(new URI(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds a toggle and its Reset in the same way as addToggleWithResetScrollable, with both
     * registered for center scrolling; returns the next row index.
     */
    private int addToggleWithReset(int row, int startX, int startY, int buttonWidth, String labelKey, BooleanSupplier getter, Consumer<Boolean> setter, boolean defaultValue) {
        int rowY = startY + optionRowOffset(row);
        Button toggle = createToggleButton(startX, rowY, buttonWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, rowY);
        Button reset = Button.builder(Component.translatable("punchy.config.reset.option"), b -> {
                setter.accept(defaultValue);
                toggle.setMessage(toggleLabel(labelKey, defaultValue));
            })
            .pos(startX + buttonWidth + OPTION_RESET_GAP, rowY + 8)
            .size(RESET_WIDTH, 26)
            .build();
        registerAnimationWidget(reset, rowY + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * Like addToggleWithReset, but it builds its own button and label. It registers the label key
     * and state getter by hand so drawStyledButton still draws it as a toggle row. Its Reset
     * always writes false.
     */
    private int addInteractiveStuffCompatToggle(int row, int startX, int startY, int buttonWidth) {
        int rowY = startY + optionRowOffset(row);
        Button toggle = Button.builder(interactiveStuffCompatLabel(data.interactiveStuffCompat), btn -> {
                data.interactiveStuffCompat = !data.interactiveStuffCompat;
                btn.setMessage(interactiveStuffCompatLabel(data.interactiveStuffCompat));
            })
            .pos(startX, rowY)
            .size(buttonWidth, FEATURE_HEIGHT)
            .build();
        toggleLabelKeys.put(toggle, "punchy.config.option.interactive_stuff_compat");
        toggleStates.put(toggle, () -> data.interactiveStuffCompat);
        registerAnimationWidget(toggle, rowY);
        Button reset = Button.builder(Component.translatable("punchy.config.reset.option"), b -> {
                data.interactiveStuffCompat = false;
                toggle.setMessage(interactiveStuffCompatLabel(false));
            })
            .pos(startX + buttonWidth + OPTION_RESET_GAP, rowY + 8)
            .size(RESET_WIDTH, 26)
            .build();
        registerAnimationWidget(reset, rowY + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * The click reads the current value from getter rather than a cached flag, so the toggle stays
     * correct after a profile load or a Reset. The tooltip is the option name, with the ".tooltip"
     * translation added on a new line when that key exists. The key and getter are registered so
     * the button is drawn as a row.
     */
    private Button createToggleButton(int startX, int y, int buttonWidth, String labelKey, BooleanSupplier getter, Consumer<Boolean> setter) {
        Button button = Button.builder(toggleLabel(labelKey, getter.getAsBoolean()), btn -> {
                boolean next = !getter.getAsBoolean();
                setter.accept(next);
                btn.setMessage(toggleLabel(labelKey, next));
            })
            .pos(startX, y)
            .size(buttonWidth, FEATURE_HEIGHT)
            .build();

        String tooltipKey = labelKey + ".tooltip";
        Component tooltipText = Component.translatable(labelKey);
        if (I18n.exists(tooltipKey)) {
            tooltipText = tooltipText.copy().append("\n").append(Component.translatable(tooltipKey));
        }
        button.setTooltip(Tooltip.create(tooltipText));
        toggleLabelKeys.put(button, labelKey);
        toggleStates.put(button, getter);
        return button;
    }

    /**
     * Plain label text such as "Name: On", used as the button message; drawStyledButton draws
     * toggle rows from the key instead.
     */
    private Component toggleLabel(String labelKey, boolean value) {
        return Component.translatable(labelKey)
            .append(Component.literal(": "))
            .append(Component.translatable(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    private Component interactiveStuffCompatLabel(boolean value) {
        return Component.translatable("punchy.config.option.interactive_stuff_compat")
            .append(Component.literal(": "))
            .append(Component.translatable(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Turning on tuning forces the mod itself on. The animation pack maps are copied from the live
     * config into data, so the values saved are those live at save time rather than the ones
     * copied when this screen opened.
     */
    private void saveAndClose() {
        if (data.enableTuning && !data.enableMod) {
            data.enableMod = true;
        }
        PunchyConfig.Data live = PunchyConfig.snapshot();
        data.animationPackSelections = live.animationPackSelections == null ? new LinkedHashMap<>() : new LinkedHashMap<>(live.animationPackSelections);
        data.animationPackTypeSelections = live.animationPackTypeSelections == null ? new LinkedHashMap<>() : new LinkedHashMap<>(live.animationPackTypeSelections);
        data.mixSpecificForceOverride = live.mixSpecificForceOverride == null ? new LinkedHashMap<>() : new LinkedHashMap<>(live.mixSpecificForceOverride);
        // Read before applyAndSave replaces the live values, so it is true only on an off-to-on
        // change of the spatial GUI setting.
        boolean enableSpatialGuiSettings = !live.spatialGuiCompat && data.spatialGuiCompat;
        PunchyConfig.applyAndSave(data);
        if (enableSpatialGuiSettings) {
            SpatialGuiCompat.enableFirstPersonSettings();
        }
        // Debug positioning is on only when both tuning and the mod are on after saving.
        PunchyDebug.setDebugPositionEnabled(data.enableTuning && data.enableMod);
        // Reads the speed back from PunchyConfig after saving, so the speed in use matches what
        // was stored.
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Restores the listed settings from a fresh default Data into the working copy and leaves the
     * animation pack maps alone. Nothing is saved until Done.
     */
    private void resetAll() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        data.renderArmorArmsFP = defaults.renderArmorArmsFP;
        data.interactiveStuffCompat = defaults.interactiveStuffCompat;
        data.spatialGuiCompat = defaults.spatialGuiCompat;
        data.bettercombatCompat = defaults.bettercombatCompat;
        data.swordBlockingCompat = defaults.swordBlockingCompat;
        data.animationSpeed = defaults.animationSpeed;
        data.enableMod = defaults.enableMod;
        data.enableTuning = defaults.enableTuning;
        data.disableResourcePackModelParts = defaults.disableResourcePackModelParts;
        data.disableArmPhysics = defaults.disableArmPhysics;
        data.disableNativeItemPhysics = defaults.disableNativeItemPhysics;
        data.disableBoatMinecartRaftModels = defaults.disableBoatMinecartRaftModels;
        data.disablePistonModels = defaults.disablePistonModels;
        data.disableChestModels = defaults.disableChestModels;
        data.disableEnchantingTableModels = defaults.disableEnchantingTableModels;
        data.disableBoatFirstPersonAnimations = defaults.disableBoatFirstPersonAnimations;
        data.disableEnhancedFireArmEffects = defaults.disableEnhancedFireArmEffects;
        data.enableBlurGlowAtDark = defaults.enableBlurGlowAtDark;
        data.enableCrawlAnimation = defaults.enableCrawlAnimation;
        data.enableClimbAnimation = defaults.enableClimbAnimation;
        data.enableSwimAnimation = defaults.enableSwimAnimation;
        data.enableElytraFlightAnimation = defaults.enableElytraFlightAnimation;
        data.disableNewKeyframeMoves = defaults.disableNewKeyframeMoves;
        data.enableCustomWalk = defaults.enableCustomWalk;
        data.enableSprintArmSwing = defaults.enableSprintArmSwing;
        data.enableFallArmAnimation = defaults.enableFallArmAnimation;
        data.sprintArmSwingIntensity = defaults.sprintArmSwingIntensity;
        data.sprintArmSwingSpeed = defaults.sprintArmSwingSpeed;
        data.enableFreezeShake = defaults.enableFreezeShake;
        data.enableFreezeArmOverlay = defaults.enableFreezeArmOverlay;
        data.enableMud = defaults.enableMud;
        data.enableSweat = defaults.enableSweat;
        data.enableBurn = defaults.enableBurn;
        data.enableParticles = defaults.enableParticles;
        data.enableModelPartsGlow = defaults.enableModelPartsGlow;
        data.firstPersonModelHideEnabled = defaults.firstPersonModelHideEnabled;
        data.firstPersonModelHidePitch = defaults.firstPersonModelHidePitch;
        data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
    }

    /**
     * Every close path goes through here, including Escape when the modal is closed, so closing
     * always saves.
     */
    @Override
    public void onClose() {
        saveAndClose();
    }

    /**
     * With the modal open, the base panels and hidden widgets are drawn first, then the overlay,
     * then the search box again, because the overlay paints over it. Otherwise the vanilla buttons
     * and sliders are hidden and blanked for the base pass, restored, and then drawn by the styled
     * renderers, followed by help text, scrollbars and a hover tooltip.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        BedrockUiStyle.drawBackdrop(graphics, width, height);
        if (blacklistModalOpen) {
            drawConfigPanels(graphics);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            drawBlacklistModalOverlay(graphics, mouseX, mouseY);
            if (blacklistSearchInput != null && blacklistSearchInput.visible) {
                blacklistSearchInput.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
            return;
        }

        drawConfigPanels(graphics);
        drawProfileListPanel(graphics);

        // Hiding these lets super draw the other widgets, such as edit boxes, without the vanilla
        // button art. Messages are blanked as well and restored right after.
        List<Button> styledButtons = new ArrayList<>();
        List<Component> originalMessages = new ArrayList<>();
        List<StyledConfigSlider> styledSliders = new ArrayList<>();
        List<Component> originalSliderMessages = new ArrayList<>();
        for (GuiEventListener child : children()) {
            if (child instanceof Button button && button.visible) {
                styledButtons.add(button);
                originalMessages.add(button.getMessage());
                button.setMessage(Component.empty());
                button.visible = false;
            } else if (child instanceof StyledConfigSlider slider && slider.visible) {
                styledSliders.add(slider);
                originalSliderMessages.add(slider.getMessage());
                slider.setMessage(Component.empty());
                slider.visible = false;
            }
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Visibility must be restored before the styled passes, since they skip invisible widgets.
        for (int i = 0; i < styledButtons.size(); i++) {
            styledButtons.get(i).setMessage(originalMessages.get(i));
            styledButtons.get(i).visible = true;
        }
        for (int i = 0; i < styledSliders.size(); i++) {
            styledSliders.get(i).setMessage(originalSliderMessages.get(i));
            styledSliders.get(i).visible = true;
        }

        renderStyledSliders(graphics, mouseX, mouseY);
        renderStyledButtons(graphics, mouseX, mouseY);
        if (blacklistHelpLines != null && !blacklistHelpLines.isEmpty()) {
            float scale = 1.0f;
            int lineStep = (int) Math.ceil(this.font.lineHeight * scale);
            for (int i = 0; i < blacklistHelpLines.size(); i++) {
                FormattedCharSequence line = blacklistHelpLines.get(i);
                int lineX = blacklistHelpX;
                int lineY = blacklistHelpY + i * lineStep;
                graphics.text(this.font, line, lineX, lineY, -1, false);
            }
        }

        if (tab == Tab.BLACKLIST && blacklistViewportHeight > 0 && !blacklistEntryButtons.isEmpty()) {
            // The thumb's size is the visible fraction of the list, at least 8 px, and its
            // position is the scroll fraction of the free track.
            int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
            int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 8;
                int barX = blacklistHelpX + blacklistHelpWidth - barWidth;
                int top = blacklistListStartY;
                int bottom = blacklistListStartY + blacklistViewportHeight;
                int trackHeight = Math.max(1, bottom - top);
                int thumbHeight = Math.max(8, Math.round(trackHeight * (blacklistViewportHeight / (float) totalHeight)));
                int thumbTravel = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbTravel * (blacklistScrollOffset / (float) maxScroll));
                int thumbTop = top + thumbOffset;
                int thumbBottom = Math.min(bottom, thumbTop + thumbHeight);
                BedrockUiStyle.drawScrollbar(graphics, barX, top, bottom, barWidth, thumbTop, thumbBottom, draggingBlacklistScrollbar);
            }
        }
        if (animationViewportHeight > 0 && animationRowCount > 0) {
            // Example: a 226 px viewport and 824 px of content give a thumb of round(226 * 226 /
            // 824) = 62 px. At offset 322 of 598 the thumb sits round(164 * 322 / 598) = 88 px
            // down.
            int totalHeight = animationRowCount * animationEntryHeight - 4;
            int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 8;
                // Placed 3 px inside the center panel's right edge, 594 - 8 - 3 = 583 in the
                // example. isMouseOverAnimationScrollbar uses the same formula, so the drag area
                // matches the drawing.
                int barX = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
                int top = animationListStartY;
                int bottom = animationListStartY + animationViewportHeight;
                int trackHeight = Math.max(1, bottom - top);
                int thumbHeight = Math.max(8, Math.round(trackHeight * (animationViewportHeight / (float) totalHeight)));
                int thumbTravel = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbTravel * (animationScrollOffset / (float) maxScroll));
                int thumbTop = top + thumbOffset;
                int thumbBottom = Math.min(bottom, thumbTop + thumbHeight);
                BedrockUiStyle.drawScrollbar(graphics, barX, top, bottom, barWidth, thumbTop, thumbBottom, draggingAnimationScrollbar);
            }
        }

        BedrockUiStyle.drawTooltips(graphics, this.font, this.children(), mouseX, mouseY);
        // Shows the description of the first hovered toggle only, with the ".tooltip" text added
        // when it exists.
        for (Map.Entry<Button, String> entry : toggleLabelKeys.entrySet()) {
            Button button = entry.getKey();
            if (!button.visible) {
                continue;
            }
            if (!button.isMouseOver(mouseX, mouseY)) {
                continue;
            }
            String key = entry.getValue();
            Component descriptionText = Component.translatable(key);
            String tooltipKey = key + ".tooltip";
            if (I18n.exists(tooltipKey)) {
                descriptionText = descriptionText.copy().append("\n").append(Component.translatable(tooltipKey));
            }
            BedrockUiStyle.drawTooltip(graphics, this.font, descriptionText, mouseX, mouseY);
            break;
        }
    }

    /**
     * Draws each visible slider in the BedrockUiStyle look. When its Reset is visible, a
     * content-colored strip is drawn first, from 3 px left of the slider to 3 px past the Reset.
     */
    private void renderStyledSliders(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (GuiEventListener child : children()) {
            if (!(child instanceof StyledConfigSlider slider) || !slider.visible) {
                continue;
            }
            Button paired = sliderResetButtons.get(slider);
            if (paired != null && paired.visible) {
                int rowTop = slider.getY() - 3;
                int rowBottom = slider.getY() + slider.getHeight() + 1;
                int rowLeft = slider.getX() - 3;
                int rowRight = paired.getX() + paired.getWidth() + 3;
                graphics.fill(rowLeft, rowTop, rowRight, rowBottom, BedrockUiStyle.CONTENT);
            }
            slider.drawStyled(graphics, mouseX, mouseY);
        }
    }

    /**
     * The window title bar is drawn 34 px above the main panel, but never closer than 2 px to the
     * screen top.
     */
    private void drawConfigPanels(GuiGraphicsExtractor graphics) {
        BedrockUiStyle.drawWindow(graphics, this.font, this.title.getString(), mainPanelLeft, Math.max(2, mainPanelTop - 34), mainPanelRight, mainPanelBottom);
        BedrockUiStyle.drawSection(graphics, leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelBottom, true);
        BedrockUiStyle.drawSection(graphics, centerPanelLeft, centerPanelTop, centerPanelRight, centerPanelBottom, false);
        BedrockUiStyle.drawSection(graphics, rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelBottom, false);
    }

    private void drawSectionPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int fillColor, int outlineColor) {
        graphics.fill(left, top, right, bottom, fillColor);
        graphics.fill(left, top, right, top + 1, outlineColor);
        graphics.fill(left, bottom - 1, right, bottom, outlineColor);
        graphics.fill(left, top, left + 1, bottom, outlineColor);
        graphics.fill(right - 1, top, right, bottom, outlineColor);
    }

    /**
     * Draws the recessed background of the profile list only while the profiles tab has set a
     * size.
     */
    private void drawProfileListPanel(GuiGraphicsExtractor graphics) {
        if (profileListW <= 0 || profileListH <= 0) {
            return;
        }

        int left = profileListX;
        int top = profileListY;
        int right = profileListX + profileListW;
        int bottom = profileListY + profileListH;
        BedrockUiStyle.drawListWell(graphics, left, top, right, bottom);
    }

    /**
     * Only the delete-profile button is drawn as destructive, and only the donate button as
     * positive.
     */
    private void renderStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (GuiEventListener child : children()) {
            if (!(child instanceof Button button) || !button.visible) {
                continue;
            }
            boolean destructive = button == profileDeleteButton;
            boolean positive = button == supportDonateButton;
            drawStyledButton(graphics, button, mouseX, mouseY, destructive, positive);
        }
    }

    /**
     * Toggle rows show a title, a description and On/Off text. The description is the ".tooltip"
     * translation, or a generic text when the lookup returns the key itself. The row's click area
     * extends to the right edge of the paired Reset, with the Reset's width plus 6 px kept free
     * for it.
     */
    private void drawStyledButton(GuiGraphicsExtractor graphics, Button button, int mouseX, int mouseY, boolean destructive, boolean positive) {
        String label = button.getMessage() == null ? "" : button.getMessage().getString();
        String toggleLabelKey = toggleLabelKeys.get(button);
        BooleanSupplier toggleState = toggleStates.get(button);
        if (toggleLabelKey != null && toggleState != null) {
            boolean enabled = toggleState.getAsBoolean();
            String featureTitle = Component.translatable(toggleLabelKey).getString();
            String tooltipKey = toggleLabelKey + ".tooltip";
            String featureDescription = Component.translatable(tooltipKey).getString();
            if (featureDescription.equals(tooltipKey)) {
                featureDescription = Component.translatable("punchy.config.option.toggle_description").getString();
            }
            String toggleText = Component.translatable(enabled ? "punchy.toggle.on" : "punchy.toggle.off").getString();
            boolean hovered = button.isMouseOver(mouseX, mouseY) || button.isFocused();
            Button pairedReset = toggleResetButtons.get(button);
            int clickRight = pairedReset == null ? button.getX() + button.getWidth() : pairedReset.getX() + pairedReset.getWidth();
            int reservedRightPad = pairedReset == null ? 0 : (pairedReset.getWidth() + 6);
            BedrockUiStyle.drawToggleRow(
                graphics,
                this.font,
                featureTitle,
                featureDescription,
                toggleText,
                button.getX(),
                button.getY(),
                clickRight,
                button.getY() + button.getHeight(),
                reservedRightPad,
                enabled,
                hovered
            );
            return;
        }
        // Any other button counts as the selected tab when its text equals the current tab's
        // translated label. It is accented when it is the donate button or its text reads as the
        // game's Done label.
        boolean selectedTab = false;
        for (Tab tabOption : Tab.values()) {
            if (tabOption == tab && button.getMessage().getString().equals(Component.translatable(tabOption.labelKey).getString())) {
                selectedTab = true;
                break;
            }
        }
        boolean accent = positive;
        boolean alignLeft = false;
        if (button.getMessage().getString().equals(Component.translatable("gui.done").getString())) {
            accent = true;
        }
        BedrockUiStyle.drawButton(graphics, this.font, button, mouseX, mouseY, selectedTab, accent, destructive, alignLeft);
    }

    private String resolveScrollableButtonLabel(String fullLabel, int maxTextWidth, boolean hovered) {
        if (fullLabel == null || fullLabel.isEmpty()) {
            return "";
        }

        if (font.width(fullLabel) <= maxTextWidth) {
            return fullLabel;
        }

        if (!hovered) {
            if (maxTextWidth > font.width("...")) {
                return font.plainSubstrByWidth(fullLabel, maxTextWidth - font.width("...")) + "...";
            }
            return font.plainSubstrByWidth(fullLabel, maxTextWidth);
        }

        String cycle = fullLabel + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return font.plainSubstrByWidth(fullLabel, maxTextWidth);
        }
        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % cycleLength);
        String scrollingText = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = font.plainSubstrByWidth(scrollingText, maxTextWidth);
        if (visible.isBlank()) {
            visible = font.plainSubstrByWidth(fullLabel, maxTextWidth);
        }
        return visible;
    }

    /**
     * With the modal closed, a left press on a scrollbar starts a drag and jumps the list there,
     * and everything else goes to the widgets. With the modal open, other mouse buttons are
     * swallowed, and left clicks try in order: the two modal scrollbars, the real widgets, the
     * footer Reset and Done, the filter chips, the Enable and Dual buttons. Any remaining click
     * inside the modal is consumed.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean modal) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();

        if (!blacklistModalOpen) {
            if (button == 0) {
                if (isMouseOverBlacklistScrollbar(mouseX, mouseY)) {
                    draggingBlacklistScrollbar = true;
                    updateBlacklistScrollFromMouse(mouseY);
                    return true;
                }
                if (isMouseOverAnimationScrollbar(mouseX, mouseY)) {
                    draggingAnimationScrollbar = true;
                    updateAnimationScrollFromMouse(mouseY);
                    return true;
                }
            }
            return super.mouseClicked(click, modal);
        }

        if (button != 0) {
            return true;
        }

        if (isMouseOverBlacklistModalScrollbar(mouseX, mouseY)) {
            draggingBlacklistModalScrollbar = true;
            updateBlacklistModalScrollFromMouse(mouseY);
            return true;
        }
        if (isMouseOverBlacklistNamespaceScrollbar(mouseX, mouseY)) {
            draggingBlacklistNamespaceScrollbar = true;
            updateBlacklistNamespaceScrollFromMouse(mouseY);
            return true;
        }

        // Gives the search box its click before any hand-drawn target is tested.
        if (super.mouseClicked(click, modal)) {
            return true;
        }

        if (isMouseInside(
            mouseX,
            mouseY,
            blacklistResetButtonLeft,
            blacklistResetButtonTop,
            blacklistResetButtonRight,
            blacklistResetButtonBottom
        )) {
            resetBlacklistOnly();
            return true;
        }

        if (isMouseInside(
            mouseX,
            mouseY,
            blacklistDoneButtonLeft,
            blacklistDoneButtonTop,
            blacklistDoneButtonRight,
            blacklistDoneButtonBottom
        )) {
            closeBlacklistModal();
            return true;
        }

        for (BlacklistHitbox hitbox : blacklistNamespaceHitboxes) {
            if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                toggleBlacklistNamespace(hitbox.key);
                return true;
            }
        }

        for (BlacklistHitbox hitbox : blacklistEnableHitboxes) {
            if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                // The bulk Enable button turns everything on unless everything filtered is already
                // on, in which case it turns all of them off.
                if (BLACKLIST_BULK_ENABLE_KEY.equals(hitbox.key)) {
                    setFilteredEnableAll(!allFilteredEnabled());
                } else {
                    toggleBlacklistEnabled(hitbox.key);
                }
                return true;
            }
        }

        for (BlacklistHitbox hitbox : blacklistDualHitboxes) {
            if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                if (BLACKLIST_BULK_DUAL_KEY.equals(hitbox.key)) {
                    setFilteredDualAll(!allFilteredDual());
                } else {
                    toggleBlacklistDual(hitbox.key);
                }
                return true;
            }
        }

        if (isMouseInside(
            mouseX,
            mouseY,
            blacklistModalLeft,
            blacklistModalTop,
            blacklistModalRight,
            blacklistModalBottom
        )) {
            return true;
        }
        // A click outside the modal still reaches the widgets, though the search box is the only
        // active one then.
        return super.mouseClicked(click, modal);
    }

    /**
     * Drags on the modal scrollbars are checked first; drags on the base scrollbars apply only
     * while the modal is closed.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        double mouseY = click.y();
        int button = click.button();
        if (button == 0) {
            if (draggingBlacklistModalScrollbar) {
                updateBlacklistModalScrollFromMouse(mouseY);
                return true;
            }
            if (draggingBlacklistNamespaceScrollbar) {
                updateBlacklistNamespaceScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingBlacklistScrollbar) {
                updateBlacklistScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingAnimationScrollbar) {
                updateAnimationScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        int button = click.button();
        // A left release ends every drag at once, whichever bar started it.
        if (button == 0) {
            draggingBlacklistModalScrollbar = false;
            draggingBlacklistNamespaceScrollbar = false;
            draggingBlacklistScrollbar = false;
            draggingAnimationScrollbar = false;
        }
        return super.mouseReleased(click);
    }

    /**
     * Handlers are tried in order and the first that takes the wheel wins: the profile list (modal
     * closed only), the chip area, the modal list, the inline blacklist, the center column. The
     * profile list moves one entry per notch, upward for a positive scrollY.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!blacklistModalOpen && isMouseOverProfileList(mouseX, mouseY)) {
            int maxScroll = Math.max(0, profiles.size() - profileRowButtons.size());
            if (maxScroll > 0) {
                profileListScroll = Mth.clamp(profileListScroll - (int) Math.signum(scrollY), 0, maxScroll);
                updateProfileRowButtons();
                return true;
            }
        }

        if (handleBlacklistNamespaceScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        if (handleBlacklistModalScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        if (handleBlacklistScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        if (handleAnimationScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Moves 22 px per notch, so a notch of +1 scrolls up by one item. Only the area below the bulk
     * row responds.
     */
    private boolean handleBlacklistModalScroll(double mouseX, double mouseY, double amount) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistModalMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistListLeft, blacklistScrollableListTop, blacklistListRight, blacklistListBottom)) {
            return false;
        }
        int delta = (int) Math.round(amount * BLACKLIST_MODAL_ROW_HEIGHT);
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset - delta, 0, blacklistModalMaxScroll);
        return true;
    }

    /**
     * Moves 20 px per notch, one chip row, and only while the pointer is over the chip area.
     */
    private boolean handleBlacklistNamespaceScroll(double mouseX, double mouseY, double amount) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistNamespaceAreaLeft, blacklistNamespaceAreaTop, blacklistNamespaceAreaRight, blacklistNamespaceAreaBottom)) {
            return false;
        }
        int delta = (int) Math.round(amount * 20);
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset - delta, 0, blacklistNamespaceMaxScroll);
        return true;
    }

    /**
     * The bar is the rightmost 10 px of the scrolling area below the bulk row.
     */
    private boolean isMouseOverBlacklistModalScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistModalMaxScroll <= 0) {
            return false;
        }
        int barWidth = BLACKLIST_SCROLLBAR_WIDTH;
        int barLeft = blacklistListRight - barWidth;
        return isMouseInside(mouseX, mouseY, barLeft, blacklistScrollableListTop, barLeft + barWidth, blacklistListBottom);
    }

    private boolean isMouseOverBlacklistNamespaceScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        int barWidth = BLACKLIST_SCROLLBAR_WIDTH;
        int barLeft = blacklistNamespaceAreaRight - barWidth;
        return isMouseInside(mouseX, mouseY, barLeft, blacklistNamespaceAreaTop, barLeft + barWidth, blacklistNamespaceAreaBottom);
    }

    /**
     * Maps the pointer's height linearly to an offset: at mid-track the list is half scrolled, and
     * a pointer above or below the track clamps to the ends.
     */
    private void updateBlacklistModalScrollFromMouse(double mouseY) {
        if (blacklistModalMaxScroll <= 0) {
            return;
        }
        int top = blacklistScrollableListTop;
        int bottom = blacklistListBottom;
        int trackHeight = Math.max(1, bottom - top);
        double ratio = (mouseY - top) / trackHeight;
        blacklistModalScrollOffset = clamp((int) Math.round(ratio * blacklistModalMaxScroll), 0, blacklistModalMaxScroll);
    }

    private void updateBlacklistNamespaceScrollFromMouse(double mouseY) {
        if (blacklistNamespaceMaxScroll <= 0) {
            return;
        }
        int top = blacklistNamespaceAreaTop;
        int bottom = blacklistNamespaceAreaBottom;
        int trackHeight = Math.max(1, bottom - top);
        double ratio = (mouseY - top) / trackHeight;
        blacklistNamespaceScrollOffset = clamp((int) Math.round(ratio * blacklistNamespaceMaxScroll), 0, blacklistNamespaceMaxScroll);
    }

    /**
     * Lays out the chips without drawing them. Each chip is its text width plus 18 px, at least 50
     * px and at most the area width, and wraps to a new 20 px row when it would cross
     * chipAreaRight. Returns the bottom of the last row, at least one chip high.
     */
    private int computeBlacklistChipTotalHeight(int chipAreaLeft, int chipAreaRight, int chipHeight, int chipGap) {
        int chipX = chipAreaLeft;
        int chipY = 0;
        int chipTotalHeight = chipHeight;
        for (BlacklistModFilter filter : blacklistModFilters) {
            int chipWidth = Math.min(chipAreaRight - chipAreaLeft, Math.max(50, this.font.width(filter.displayName) + 18));
            if (chipX + chipWidth > chipAreaRight) {
                chipX = chipAreaLeft;
                chipY += chipHeight + chipGap;
            }
            chipTotalHeight = Math.max(chipTotalHeight, chipY + chipHeight);
            chipX += chipWidth + chipGap;
        }
        return chipTotalHeight;
    }

    /**
     * Recomputes the layout, paints the modal and records the click hitboxes in one pass, so
     * clicks always match the last frame. The chips are measured twice: once at full width and, if
     * they overflow the visible rows, again with room for a scrollbar, which may wrap them
     * further. The list below has a fixed bulk row and a clipped scroll area snapped to whole 22
     * px rows.
     */
    private void drawBlacklistModalOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();

        String title = Component.translatable("punchy.config.blacklist.modal_title").getString();
        // A translation lookup that returns its own key means there is no translation, and fixed
        // text is used instead; the same check guards the other labels drawn here.
        if (title == null || title.isBlank() || title.equals("punchy.config.blacklist.modal_title")) {
            title = "Item Blacklist";
        }
        BedrockUiStyle.drawWindow(
                graphics,
                this.font,
                title,
                blacklistModalLeft,
                blacklistModalTop,
                blacklistModalRight,
                blacklistModalBottom
        );

        int sidebarRight = blacklistModalRight;
        int namespaceTitleY = blacklistModalTop + 68;
        String namespaceLabelText = I18n.get("punchy.config.blacklist.global", new Object[0]);
        if (namespaceLabelText == null || namespaceLabelText.isBlank() || namespaceLabelText.equals("punchy.config.blacklist.global")) {
            namespaceLabelText = "Filtrar por mod";
        }
        graphics.text(this.font, namespaceLabelText, blacklistModalLeft + 14, namespaceTitleY, BedrockUiStyle.MUTED);

        int chipAreaLeft = blacklistModalLeft + 14;
        int chipAreaRight = sidebarRight - 18;
        int chipHeight = 16;
        int chipGap = 4;
        int chipAreaTop = namespaceTitleY + 12;
        // A modal under 260 px tall shows one chip row. At 302 px it shows two, a 36 px area from
        // y 109 to 145.
        int visibleFilterRows = blacklistModalBottom - blacklistModalTop < 260 ? 1 : BLACKLIST_MODAL_FILTER_ROWS;
        int chipAreaHeight = chipHeight * visibleFilterRows + chipGap * (visibleFilterRows - 1);
        int chipAreaBottom = chipAreaTop + chipAreaHeight;

        int chipScrollbarWidth = BLACKLIST_SCROLLBAR_WIDTH;
        int chipMaxRight = chipAreaRight;
        int chipTotalHeight = computeBlacklistChipTotalHeight(chipAreaLeft, chipMaxRight, chipHeight, chipGap);
        blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipAreaHeight);
        // Reserving 12 px for the scrollbar narrows each row, so the height is measured again at
        // the narrower width.
        if (blacklistNamespaceMaxScroll > 0) {
            chipMaxRight = chipAreaRight - chipScrollbarWidth - 2;
            chipTotalHeight = computeBlacklistChipTotalHeight(chipAreaLeft, chipMaxRight, chipHeight, chipGap);
            blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipAreaHeight);
        }
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset, 0, blacklistNamespaceMaxScroll);

        blacklistNamespaceAreaLeft = chipAreaLeft;
        blacklistNamespaceAreaRight = chipAreaRight;
        blacklistNamespaceAreaTop = chipAreaTop;
        blacklistNamespaceAreaBottom = chipAreaBottom;

        int chipX = chipAreaLeft;
        int chipY = 0;
        int chipDrawableRow = 0;
        int chipStride = chipHeight + chipGap;
        // Chips outside the rows scrolled into view are skipped, but their width still advances
        // chipX, so the wrapping matches computeBlacklistChipTotalHeight. An offset of 20 makes
        // row 1 the first visible row.
        int firstVisibleRow = Math.max(0, blacklistNamespaceScrollOffset / Math.max(1, chipStride));
        int lastVisibleRowExclusive = firstVisibleRow + visibleFilterRows;
        for (BlacklistModFilter filter : blacklistModFilters) {
            String label = filter.displayName;
            int chipWidth = Math.min(chipMaxRight - chipAreaLeft, Math.max(50, this.font.width(label) + 18));
            if (chipX + chipWidth > chipMaxRight) {
                chipX = chipAreaLeft;
                chipY += chipHeight + chipGap;
                chipDrawableRow++;
            }
            if (chipDrawableRow < firstVisibleRow || chipDrawableRow >= lastVisibleRowExclusive) {
                chipX += chipWidth + chipGap;
                continue;
            }
            int chipTop = chipAreaTop + chipY - blacklistNamespaceScrollOffset;
            int chipBottom = chipTop + chipHeight;
            if (chipBottom <= chipAreaTop || chipTop >= chipAreaBottom) {
                chipX += chipWidth + chipGap;
                continue;
            }
            boolean selected = filter.namespace.equals(blacklistSelectedNamespace);
            boolean hovered = isMouseInside(mouseX, mouseY, chipX, chipTop, chipX + chipWidth, chipBottom);
            BedrockUiStyle.drawRawButton(graphics, this.font, label, chipX, chipTop, chipX + chipWidth, chipBottom, hovered, selected, false, false);
            // Hitboxes are trimmed to the chip area, so a partly hidden chip only responds where
            // it is shown.
            int hitTop = Math.max(chipTop, chipAreaTop);
            int hitBottom = Math.min(chipBottom, chipAreaBottom);
            if (hitBottom > hitTop) {
                blacklistNamespaceHitboxes.add(new BlacklistHitbox(chipX, hitTop, chipX + chipWidth, hitBottom, filter.namespace));
            }
            chipX += chipWidth + chipGap;
        }

        if (blacklistNamespaceMaxScroll > 0) {
            int barLeft = chipAreaRight - chipScrollbarWidth;
            int trackHeight = Math.max(1, chipAreaBottom - chipAreaTop);
            int thumbHeight = Math.max(10, Math.round(trackHeight * (chipAreaHeight / (float) chipTotalHeight)));
            int thumbTravel = trackHeight - thumbHeight;
            int thumbOffset = blacklistNamespaceMaxScroll == 0
                    ? 0
                    : Math.round(thumbTravel * (blacklistNamespaceScrollOffset / (float) blacklistNamespaceMaxScroll));
            int thumbTop = chipAreaTop + thumbOffset;
            int thumbBottom = Math.min(chipAreaBottom, thumbTop + thumbHeight);
            BedrockUiStyle.drawScrollbar(graphics, barLeft, chipAreaTop, chipAreaBottom, chipScrollbarWidth, thumbTop, thumbBottom, draggingBlacklistNamespaceScrollbar);
        }

        int listLeft = blacklistModalLeft + 14;
        int listRight = sidebarRight - 14;
        // With the example sizes the list starts at 155 and could end at 297, 8 px above the
        // footer. 142 px holds six 22 px rows, so the list ends at 287, and the scroll area starts
        // at 179 and shows 108 px.
        int listTop = chipAreaBottom + 10;
        int listBottom = blacklistResetButtonTop - 8;
        // Keeps at least one row when the window is too short for any.
        if (listBottom <= listTop) {
            listBottom = listTop + BLACKLIST_MODAL_ROW_HEIGHT;
        }
        blacklistListLeft = listLeft;
        blacklistListRight = listRight;
        blacklistListTop = listTop;
        blacklistListBottom = listBottom;
        int viewportHeightRaw = blacklistListBottom - blacklistListTop;
        int viewportRows = Math.max(1, viewportHeightRaw / BLACKLIST_MODAL_ROW_HEIGHT);
        int viewportHeight = viewportRows * BLACKLIST_MODAL_ROW_HEIGHT;
        blacklistListBottom = blacklistListTop + viewportHeight;
        blacklistScrollableListTop = blacklistListTop + BLACKLIST_MODAL_ROW_HEIGHT + 2;
        int listViewportHeight = Math.max(1, blacklistListBottom - blacklistScrollableListTop);
        int listContentHeight = blacklistFilteredEntries.size() * BLACKLIST_MODAL_ROW_HEIGHT;
        // For example, 1000 matching items give 22000 px of content and a limit of 21892 px.
        blacklistModalMaxScroll = Math.max(0, listContentHeight - listViewportHeight);
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, blacklistModalMaxScroll);

        BedrockUiStyle.drawListWell(graphics, listLeft, listTop, listRight, blacklistListBottom);

        // A 12 px strip is kept for the scrollbar only when one is needed.
        int scrollbarWidth = blacklistModalMaxScroll > 0 ? 12 : 1;
        int contentRight = listRight - scrollbarWidth;
        // The Enable and Dual columns are each 74 px wide, or a quarter of the row when that is
        // less. With the scrollbar in the example they sit at 404..478 and 484..558.
        int enableWidth = Math.min(74, (contentRight - listLeft) / 4);
        int dualWidth = enableWidth;
        int gap = 6;
        int innerRight = contentRight - 6;
        int dualLeft = innerRight - dualWidth;
        int enableLeft = dualLeft - gap - enableWidth;

        boolean allEnabled = allFilteredEnabled();
        boolean allDual = allFilteredDual();

        int bulkRowTop = listTop;
        int bulkRowBottom = bulkRowTop + BLACKLIST_MODAL_ROW_HEIGHT;

        graphics.fill(listLeft + 1, bulkRowTop, contentRight, bulkRowTop + 1, BedrockUiStyle.DIVIDER);
        graphics.fill(listLeft + 1, bulkRowTop + 1, contentRight, bulkRowBottom, BedrockUiStyle.CONTENT);
        graphics.fill(listLeft + 1, bulkRowBottom - 1, contentRight, bulkRowBottom, BedrockUiStyle.DIVIDER);

        String bulkLabel = I18n.get("punchy.config.blacklist.bulk", new Object[0]);
        if (bulkLabel == null || bulkLabel.isBlank() || bulkLabel.equals("punchy.config.blacklist.bulk")) {
            bulkLabel = "Acoes em massa (filtro atual)";
        }
        // The bulk label is cut to fit before the Enable column.
        graphics.text(this.font, this.font.plainSubstrByWidth(bulkLabel, Math.max(0, enableLeft - listLeft - 16)), listLeft + 8, bulkRowTop + 7, BedrockUiStyle.WHITE);

        boolean enableBulkHover = isMouseInside(mouseX, mouseY, enableLeft, bulkRowTop + 2, enableLeft + enableWidth, bulkRowBottom - 2);
        // The bulk buttons show the combined state and are drawn disabled when the filter is
        // empty, but they always get hitboxes.
        drawBlacklistActionButton(graphics, enableLeft, bulkRowTop + 2, enableLeft + enableWidth, bulkRowBottom - 2, enableBulkHover, allEnabled, blacklistFilteredEntries.isEmpty(), blacklistEnableLabel(allEnabled));
        blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, bulkRowTop + 2, enableLeft + enableWidth, bulkRowBottom - 2, BLACKLIST_BULK_ENABLE_KEY));

        boolean dualBulkHover = isMouseInside(mouseX, mouseY, dualLeft, bulkRowTop + 2, dualLeft + dualWidth, bulkRowBottom - 2);
        drawBlacklistActionButton(graphics, dualLeft, bulkRowTop + 2, dualLeft + dualWidth, bulkRowBottom - 2, dualBulkHover, allDual, blacklistFilteredEntries.isEmpty(), blacklistDualShortLabel(allDual));
        blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, bulkRowTop + 2, dualLeft + dualWidth, bulkRowBottom - 2, BLACKLIST_BULK_DUAL_KEY));

        // Clips the rows to the scrolling area. Rows wholly outside it are skipped, and hitboxes
        // are trimmed to it.
        graphics.enableScissor(listLeft, blacklistScrollableListTop, listRight, blacklistListBottom);
        for (int index = 0; index < blacklistFilteredEntries.size(); index++) {
            int rowTop = blacklistScrollableListTop + index * BLACKLIST_MODAL_ROW_HEIGHT - blacklistModalScrollOffset;
            int rowBottom = rowTop + BLACKLIST_MODAL_ROW_HEIGHT;
            if (rowBottom <= blacklistScrollableListTop || rowTop >= blacklistListBottom) {
                continue;
            }
            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(index);
            boolean enabled = isBlacklistEnabled(entry.id);
            boolean dual = isBlacklistDualHanded(entry.id);

            // Row fills alternate by index parity, and enabled items get a 2 px marker strip on
            // the left.
            int rowColor = (index & 1) == 0 ? 0xFF292A2B : 0xFF313233;
            graphics.fill(listLeft + 1, rowTop, contentRight, rowBottom, rowColor);
            if (enabled) {
                graphics.fill(listLeft + 1, rowTop, listLeft + 3, rowBottom, BedrockUiStyle.GREEN_LIGHT);
            }

            int iconY = rowTop + Math.max(0, 3);
            // Catalog entries whose stack could not be built draw the empty stack here.
            graphics.item(entry.icon, listLeft + 5, iconY);

            int textLeft = listLeft + 25;
            graphics.text(this.font, entry.displayName, textLeft, rowTop + 3, BedrockUiStyle.WHITE);
            graphics.text(this.font, entry.id, textLeft, rowTop + 12, BedrockUiStyle.MUTED);

            boolean enableHover = isMouseInside(mouseX, mouseY, enableLeft, rowTop + 2, enableLeft + enableWidth, rowBottom - 2);
            drawBlacklistActionButton(graphics, enableLeft, rowTop + 2, enableLeft + enableWidth, rowBottom - 2, enableHover, enabled, false, blacklistEnableLabel(enabled));
            int clippedTop = Math.max(blacklistScrollableListTop, rowTop + 2);
            int clippedBottom = Math.min(blacklistListBottom, rowBottom - 2);
            if (clippedBottom > clippedTop) {
                blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, clippedTop, enableLeft + enableWidth, clippedBottom, entry.id));
            }

            boolean dualHover = isMouseInside(mouseX, mouseY, dualLeft, rowTop + 2, dualLeft + dualWidth, rowBottom - 2);
            drawBlacklistActionButton(graphics, dualLeft, rowTop + 2, dualLeft + dualWidth, rowBottom - 2, dualHover, dual, false, blacklistDualShortLabel(dual));
            if (clippedBottom > clippedTop) {
                blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, clippedTop, dualLeft + dualWidth, clippedBottom, entry.id));
            }
        }
        graphics.disableScissor();

        if (blacklistModalMaxScroll > 0) {
            int barWidth = BLACKLIST_SCROLLBAR_WIDTH;
            int barLeft = listRight - barWidth;
            int top = blacklistScrollableListTop;
            int bottom = blacklistListBottom;
            int trackHeight = Math.max(1, bottom - top);
            // The thumb is at least 10 px, so even a very long list still shows a thumb that can
            // be grabbed.
            int thumbHeight = Math.max(10, Math.round(trackHeight * (listViewportHeight / (float) listContentHeight)));
            int thumbTravel = trackHeight - thumbHeight;
            int thumbOffset = blacklistModalMaxScroll == 0 ? 0 : Math.round(thumbTravel * (blacklistModalScrollOffset / (float) blacklistModalMaxScroll));
            int thumbTop = top + thumbOffset;
            int thumbBottom = Math.min(bottom, thumbTop + thumbHeight);
            BedrockUiStyle.drawScrollbar(graphics, barLeft, top, bottom, barWidth, thumbTop, thumbBottom, draggingBlacklistModalScrollbar);
        }

        String resetLabel = I18n.get("punchy.config.reset", new Object[0]);
        if (resetLabel == null || resetLabel.isBlank() || resetLabel.equals("punchy.config.reset")) {
            resetLabel = "Reset";
        }
        String doneLabel = I18n.get("gui.done", new Object[0]);
        if (doneLabel == null || doneLabel.isBlank() || doneLabel.equals("gui.done")) {
            doneLabel = "Done";
        }
        // Reset is drawn in the cancel style and Done in the active style.
        drawBlacklistFooterButton(graphics, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom, isMouseInside(mouseX, mouseY, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom), true, resetLabel);
        drawBlacklistFooterButton(graphics, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom, isMouseInside(mouseX, mouseY, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom), false, doneLabel);
    }

    private void drawBlacklistActionButton(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, boolean hovered, boolean active, boolean disabled, String label) {
        BedrockUiStyle.drawRawButton(graphics, this.font, label, left, top, right, bottom, hovered, active, false, disabled);
    }

    private void drawBlacklistFooterButton(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, boolean hovered, boolean cancel, String label) {
        BedrockUiStyle.drawRawButton(graphics, this.font, label, left, top, right, bottom, hovered, !cancel, cancel, false);
    }

    /**
     * Scrolls the inline blacklist rows by one 26 px row per notch, only over the list area and
     * only when the rows overflow it.
     */
    private boolean handleBlacklistScroll(double mouseX, double mouseY, double amount) {
        if (tab != Tab.BLACKLIST) {
            return false;
        }
        if (blacklistEntryButtons.isEmpty()) {
            return false;
        }
        int listTop = blacklistListStartY;
        int listBottom = blacklistListStartY + blacklistViewportHeight;
        if (mouseX < blacklistHelpX || mouseX > blacklistHelpX + blacklistHelpWidth) {
            return false;
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int delta = (int) Math.round(amount * blacklistEntryHeight);
        blacklistScrollOffset = clamp(blacklistScrollOffset - delta, 0, maxScroll);
        updateBlacklistScroll();
        return true;
    }

    /**
     * Moves the three buttons of each row together. A row with no part inside the viewport is
     * hidden and disabled; a partly visible row stays shown.
     */
    private void updateBlacklistScroll() {
        int listTop = blacklistListStartY;
        int listBottom = blacklistListStartY + blacklistViewportHeight;
        for (int i = 0; i < blacklistEntryButtons.size(); i++) {
            int y = blacklistListStartY + i * blacklistEntryHeight - blacklistScrollOffset;
            Button label = blacklistEntryButtons.get(i);
            Button dual = blacklistDualButtons.get(i);
            Button remove = blacklistRemoveButtons.get(i);
            label.setY(y);
            dual.setY(y);
            remove.setY(y);
            boolean visible = y + ROW_HEIGHT > listTop && y < listBottom;
            label.visible = visible;
            dual.visible = visible;
            remove.visible = visible;
            label.active = visible;
            dual.active = visible;
            remove.active = visible;
        }
    }

    /**
     * Hit area of the inline list's 8 px bar, the same place extractRenderState draws it.
     */
    private boolean isMouseOverBlacklistScrollbar(double mouseX, double mouseY) {
        int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (tab != Tab.BLACKLIST || maxScroll <= 0 || blacklistViewportHeight <= 0) {
            return false;
        }
        int barWidth = 8;
        int barLeft = blacklistHelpX + blacklistHelpWidth - barWidth;
        return isMouseInside(mouseX, mouseY, barLeft, blacklistListStartY, barLeft + barWidth, blacklistListStartY + blacklistViewportHeight);
    }

    /**
     * Maps pointer height linearly to an offset between 0 and the list's maximum scroll, then
     * repositions the rows.
     */
    private void updateBlacklistScrollFromMouse(double mouseY) {
        int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0 || blacklistViewportHeight <= 0) {
            return;
        }
        int top = blacklistListStartY;
        int bottom = blacklistListStartY + blacklistViewportHeight;
        int trackHeight = Math.max(1, bottom - top);
        double ratio = (mouseY - top) / trackHeight;
        blacklistScrollOffset = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
        updateBlacklistScroll();
    }

    /**
     * Only an explicit true counts; a missing entry, or a null map, reads as off.
     */
    private boolean isBlacklistDualHanded(String entry) {
        if (entry == null || entry.isBlank() || data.blacklistApplyDualHanded == null) {
            return false;
        }
        return Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
    }

    /**
     * Creates the map on first use, so a toggle works even on a config loaded without one.
     */
    private void setBlacklistDualHanded(String entry, boolean enabled) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        data.blacklistApplyDualHanded.put(entry, enabled);
    }

    private Component blacklistDualLabel(boolean enabled) {
        return Component.translatable("punchy.config.blacklist.dual_handed.short")
            .append(Component.literal(": "))
            .append(Component.translatable(enabled ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Returns text such as "Enable: On", using English words when translations are missing.
     */
    private String blacklistEnableLabel(boolean enabled) {
        String enableWord = I18n.get("punchy.config.blacklist.enable", new Object[0]);
        if (enableWord == null || enableWord.isBlank() || enableWord.equals("punchy.config.blacklist.enable")) {
            enableWord = "Enable";
        }
        String stateWord = I18n.get(enabled ? "punchy.toggle.on" : "punchy.toggle.off", new Object[0]);
        if (stateWord == null || stateWord.isBlank() || stateWord.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            stateWord = enabled ? "On" : "Off";
        }
        return enableWord + ": " + stateWord;
    }

    /**
     * Same pattern as blacklistEnableLabel for the Dual column.
     */
    private String blacklistDualShortLabel(boolean enabled) {
        String dualWord = Component.translatable("punchy.config.blacklist.dual_handed.short").getString();
        if (dualWord == null || dualWord.isBlank() || dualWord.equals("punchy.config.blacklist.dual_handed.short")) {
            dualWord = "Dual";
        }
        String stateWord = I18n.get(enabled ? "punchy.toggle.on" : "punchy.toggle.off", new Object[0]);
        if (stateWord == null || stateWord.isBlank() || stateWord.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            stateWord = enabled ? "On" : "Off";
        }
        return dualWord + ": " + stateWord;
    }

    /**
     * The hit area starts 16 px right of dividerX and spans contentPanelWidth. Each notch scrolls
     * one 46 px row.
     */
    private boolean handleAnimationScroll(double mouseX, double mouseY, double amount) {
        if (animationRowCount <= 0 || animationViewportHeight <= 0) {
            return false;
        }
        int listTop = animationListStartY;
        int listBottom = animationListStartY + animationViewportHeight;
        int listLeft = dividerX + 16;
        int listRight = listLeft + contentPanelWidth;
        if (mouseX < listLeft || mouseX > listRight) {
            return false;
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        int totalHeight = animationRowCount * animationEntryHeight - 4;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int delta = (int) Math.round(amount * animationEntryHeight);
        animationScrollOffset = clamp(animationScrollOffset - delta, 0, maxScroll);
        updateAnimationScroll();
        return true;
    }

    /**
     * The bar area is the same rectangle extractRenderState draws, 8 px wide beside the center
     * panel's right edge.
     */
    private boolean isMouseOverAnimationScrollbar(double mouseX, double mouseY) {
        int totalHeight = animationRowCount * animationEntryHeight - 4;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0 || animationViewportHeight <= 0) {
            return false;
        }
        int barWidth = 8;
        int barLeft = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
        return isMouseInside(mouseX, mouseY, barLeft, animationListStartY, barLeft + barWidth, animationListStartY + animationViewportHeight);
    }

    /**
     * Unlike the other scrollbars, this one snaps to whole 46 px rows. With a maximum of 598 and
     * the pointer at mid-track: 0.5 * 598 / 46 = 6.5, rounded to 7, giving 322.
     */
    private void updateAnimationScrollFromMouse(double mouseY) {
        int totalHeight = animationRowCount * animationEntryHeight - 4;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0 || animationViewportHeight <= 0) {
            return;
        }
        int top = animationListStartY;
        int bottom = animationListStartY + animationViewportHeight;
        int trackHeight = Math.max(1, bottom - top);
        double ratio = (mouseY - top) / trackHeight;
        animationScrollOffset = clamp((int) Math.round(ratio * maxScroll / FEATURE_STEP) * FEATURE_STEP, 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Applies the offset to every registered widget and shows only those fully inside the
     * viewport, counting each as at least 20 px tall. A toggle at base y 65 with offset 46 lands
     * at 19, above the list top, and is hidden and disabled until scrolled back.
     */
    private void updateAnimationScroll() {
        int listTop = animationListStartY;
        int listBottom = animationListStartY + animationViewportHeight;
        for (int i = 0; i < animationWidgets.size(); i++) {
            AbstractWidget widget = animationWidgets.get(i);
            int baseY = animationWidgetBaseY.get(i);
            int y = baseY - animationScrollOffset;
            widget.setY(y);
            int widgetHeight = Math.max(ROW_HEIGHT, widget.getHeight());
            boolean fullyVisible = y >= listTop && y < listBottom && (y + widgetHeight) <= listBottom;
            widget.visible = fullyVisible;
            widget.active = fullyVisible;
        }
    }

    /**
     * If min is greater than max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Greedy word wrap by character count: each word joins the line while the line plus a space
     * stays within maxChars. A word longer than maxChars gets its own line, unbroken, and blank
     * input gives no lines.
     */
    private static List<FormattedCharSequence> splitHelpText(String text, int maxChars) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() == 0) {
                line.append(word);
                continue;
            }
            if (line.length() + 1 + word.length() > maxChars) {
                lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                line.setLength(0);
                line.append(word);
            } else {
                line.append(' ').append(word);
            }
        }
        if (line.length() > 0) {
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }

    /**
     * Unchanging row data for one registered item: lowercase id, namespace, display name, the
     * lowercase form used for search, and the icon stack.
     */
    private static final class BlacklistCatalogEntry {
        private final String id;
        private final String namespace;
        private final String displayName;
        private final String searchName;
        private final ItemStack icon;

        private BlacklistCatalogEntry(String id, String namespace, String displayName, String searchName, ItemStack icon) {
            this.id = id;
            this.namespace = namespace;
            this.displayName = displayName;
            this.searchName = searchName;
            this.icon = icon;
        }
    }

    /**
     * One filter chip: the namespace it selects and the name shown on it.
     */
    private static final class BlacklistModFilter {
        private final String namespace;
        private final String displayName;

        private BlacklistModFilter(String namespace, String displayName) {
            this.namespace = namespace;
            this.displayName = displayName;
        }
    }

    /**
     * A screen rectangle recorded during the modal paint, with the key a click should act on: an
     * item id, a namespace or a bulk key.
     */
    private static final class BlacklistHitbox {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final String key;

        private BlacklistHitbox(int left, int top, int right, int bottom, String key) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.key = key;
        }
    }

    /**
     * A slider drawn through BedrockUiStyle.drawSlider with a separate label and value string.
     * Subclasses map the 0..1 slider value to their own setting.
     */
    private static abstract class StyledConfigSlider extends AbstractSliderButton {
        protected StyledConfigSlider(int x, int y, int width, int height, Component message, double value) {
            super(x, y, width, height, message, value);
        }

        protected abstract String sliderLabel();

        protected abstract String sliderValueText();

        protected String sliderReservedValueText() {
            return sliderValueText();
        }

        /**
         * Counts as hovered under keyboard focus or when the pointer is inside its half-open
         * bounds. Nothing is drawn while it is hidden.
         */
        protected void drawStyled(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            Minecraft client = Minecraft.getInstance();
            if (!visible || client == null || client.font == null) {
                return;
            }
            boolean hovered = isFocused()
                || (mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= getY() && mouseY < getY() + getHeight());
            BedrockUiStyle.drawSlider(graphics, client.font, getX(), getY(), getWidth(), getHeight(), sliderLabel(), sliderValueText(), this.value, hovered, this.active);
        }
    }

    /**
     * Maps 0..1 to a speed of 0.5..7.0, stores it rounded to one decimal, and applies it to the
     * running animation at once.
     */
    private static final class AnimationSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private AnimationSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.animationSpeed));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float speed = sliderToSpeed(this.value);
            String raw = String.format(Locale.ROOT, "%.1f", speed);
            setMessage(Component.translatable("punchy.config.option.animation_speed")
                .append(Component.literal(": "))
                .append(Component.literal(raw)));
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.animation_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            float speed = sliderToSpeed(this.value);
            return String.format(Locale.ROOT, "%.1f", speed);
        }

        /**
         * A slider value of 0.5 gives 0.5 + 6.5 * 0.5 = 3.75, stored as round(37.5) / 10 = 3.8.
         */
        @Override
        protected void applyValue() {
            float speed = sliderToSpeed(this.value);
            speed = Math.round(speed * 10.0f) / 10.0f;
            data.animationSpeed = speed;
            PunchyAnimationManager.setAnimationSpeed(speed);
        }

        private void setSpeed(float speed) {
            this.value = toSliderValue(speed);
            updateMessage();
        }

        /**
         * Inverse of sliderToSpeed: a speed of 5.5 maps to 5 / 6.5 ≈ 0.77.
         */
        private static double toSliderValue(float speed) {
            float min = 0.5f;
            float max = 7.0f;
            return (speed - min) / (max - min);
        }

        private static float sliderToSpeed(double slider) {
            float min = 0.5f;
            float max = 7.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, slider));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps 0..1 to 0..90 degrees and stores whole degrees; values above 85 are shown as "never".
     */
    private static final class FirstPersonHidePitchSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private FirstPersonHidePitchSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.firstPersonModelHidePitch));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float pitch = sliderToPitch(this.value);
            String formatted = valueText(pitch);
            setMessage(Component.translatable("punchy.config.option.firstperson_hide_pitch")
                .append(Component.literal(": "))
                .append(Component.literal(formatted)));
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.firstperson_hide_pitch").getString();
        }

        @Override
        protected String sliderValueText() {
            float pitch = sliderToPitch(this.value);
            return valueText(pitch);
        }

        @Override
        protected String sliderReservedValueText() {
            return "never";
        }

        @Override
        protected void applyValue() {
            float pitch = sliderToPitch(this.value);
            pitch = Math.round(pitch);
            data.firstPersonModelHidePitch = pitch;
        }

        /**
         * 86 degrees shows "never"; 60 shows "60".
         */
        private static String valueText(float pitch) {
            if (pitch > 85.0f) {
                return "never";
            }
            return String.format(Locale.ROOT, "%.0f", pitch);
        }

        private void setPitch(float pitch) {
            this.value = toSliderValue(pitch);
            updateMessage();
        }

        private static double toSliderValue(float pitch) {
            float min = 0.0f;
            float max = 90.0f;
            return (pitch - min) / (max - min);
        }

        private static float sliderToPitch(double slider) {
            float min = 0.0f;
            float max = 90.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, slider));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps 0..1 to an intensity of -1..1, stored rounded to hundredths and shown as a percentage.
     * A slider value of 0.25 gives -0.5, shown as -50%.
     */
    private static final class SprintArmSwingIntensitySlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingIntensitySlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.sprintArmSwingIntensity));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float intensity = sliderToIntensity(this.value);
            int percent = Math.round(intensity * 100.0f);
            setMessage(Component.translatable("punchy.config.option.sprint_arm_swing_intensity")
                .append(Component.literal(": "))
                .append(Component.literal(percent + "%")));
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.sprint_arm_swing_intensity").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToIntensity(this.value) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void applyValue() {
            float intensity = sliderToIntensity(this.value);
            intensity = Math.round(intensity * 100.0f) / 100.0f;
            data.sprintArmSwingIntensity = intensity;
            updateMessage();
        }

        private void setIntensity(float intensity) {
            this.value = toSliderValue(intensity);
            updateMessage();
        }

        private static double toSliderValue(float intensity) {
            float min = -1.0f;
            float max = 1.0f;
            return (intensity - min) / (max - min);
        }

        private static float sliderToIntensity(double slider) {
            float min = -1.0f;
            float max = 1.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, slider));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps 0..1 to -1..1 and shows the result as a percentage; the stored value is not rounded.
     */
    private static final class SprintArmSwingSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.sprintArmSwingSpeed));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float speed = sliderToSpeed(this.value);
            int percent = Math.round(speed * 100.0f);
            Component prefix = Component.translatable("punchy.config.option.sprint_arm_swing_speed");
            Component suffix = Component.literal(percent + "%");
            setMessage(prefix.copy().append(": ").append(suffix));
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.sprint_arm_swing_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToSpeed(this.value) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void applyValue() {
            data.sprintArmSwingSpeed = sliderToSpeed(this.value);
        }

        private void setSpeed(float speed) {
            this.value = toSliderValue(speed);
            updateMessage();
        }

        /**
         * Clamps the mapped value to 0..1, so a speed of 0 gives 0.5 and a speed of 2 gives 1.
         */
        private static double toSliderValue(float speed) {
            return Mth.clamp((speed - -1.0f) / 2.0f, 0.0, 1.0);
        }

        private static float sliderToSpeed(double slider) {
            float fraction = (float) slider;
            return -1.0f + (fraction * 2.0f);
        }
    }
}
