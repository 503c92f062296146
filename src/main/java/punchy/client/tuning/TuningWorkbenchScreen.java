/*
 * Edits first-person rendering tuning live from an in-game screen. The sliders drive one of three
 * targets: item transforms in ToolTuning, arm transforms in ArmToolTuning, or the fishing-rod line
 * proxy in FishingLineProxyTuning. The target button and the item in the selected hand decide
 * which one. Every slider change goes through applyToCurrentProfile into the live tuning tables,
 * while loadFromCurrentProfile copies stored values back into the sliders with the syncing flag
 * set, so a load never writes anything back. A snapshot of all three tables is taken on first init
 * and after each successful save, load or reset; closing with unsaved edits asks first and, on
 * discard, restores that snapshot. layoutWidgets recomputes geometry on every state change,
 * applyFocusVisibility decides what is shown, and a profile list drives TuningProfileManager to
 * save, load and delete named profiles behind a confirmation overlay.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import punchy.client.gui.BedrockUiStyle;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.config.PunchyTuningConfig;

/**
 * All editing state lives in fields, so when init runs again (resize, or returning from the
 * confirm screen) only the widgets are rebuilt. Scope, hand, target, kind, the profile selection
 * and the unsaved flag carry over unchanged.
 */
public final class TuningWorkbenchScreen extends Screen {
    private static final int CONTROL_HEIGHT = 20;
    private static final int SLIDER_HEIGHT = 34;
    /**
     * Distance between the tops of two slider rows. It is 2 pixels more than SLIDER_HEIGHT, and
     * layoutSliderViewport subtracts that trailing gap from the bottom of the viewport.
     */
    private static final int SLIDER_STEP = 36;
    /**
     * Caps how many slider rows are shown at once. init also uses it as the number of profile row
     * buttons it creates.
     */
    private static final int MAX_VISIBLE_SLIDERS = 6;
    private static final int SLIDER_SCROLLBAR_WIDTH = 10;

    /**
     * GLOBAL edits one profile per arm. SPECIFIC edits the profile keyed by the held item. key is
     * the translation key for the scope button label.
     */
    private enum Scope {
        GLOBAL("punchy.tuning.ui.scope.global"),
        SPECIFIC("punchy.tuning.ui.scope.specific");

        final String key;

        Scope(String key) {
            this.key = key;
        }
    }

    /**
     * Selects which tuning table the sliders write to. FISHING_LINE can only be entered while the
     * selected hand holds a fishing rod, and it is left again once the rod is gone.
     */
    private enum EditorTarget {
        ITEM,
        ARM,
        FISHING_LINE
    }

    /**
     * normalizeScopeForTarget resets this to SPECIFIC whenever the target is not ARM, so GLOBAL is
     * only ever in effect in the arm editor.
     */
    private Scope scope = Scope.SPECIFIC;
    /**
     * True means the off hand is edited. autoKindFromHeldItem flips it when the chosen hand is
     * empty and the other hand holds something.
     */
    private boolean offHand = false;
    /**
     * Item tool kind that keys item-specific profiles. It is re-resolved from the held stack on
     * every tick. AXE is only the starting value, which then also serves as the resolver fallback
     * until it is replaced.
     */
    private VanillaFirstPersonItemLayer.ToolKind selectedKind = VanillaFirstPersonItemLayer.ToolKind.AXE;

    private Button scopeButton;
    private Button handButton;
    private Button targetButton;
    private Button kindButton;
    private Button resetButton;
    private Button resetCurrentButton;
    private Button mirrorButton;
    private Button exportTuningHelperButton;
    private Button saveProfileButton;
    private Button loadProfileButton;
    private Button deleteProfileButton;
    private Button openProfilesFolderButton;
    private Button doneButton;

    private FloatSlider offX;
    private FloatSlider offY;
    private FloatSlider offZ;
    private FloatSlider rotX;
    private FloatSlider rotY;
    private FloatSlider rotZ;
    private FloatSlider scale;
    private FloatSlider pivotX;
    private FloatSlider pivotY;
    private FloatSlider pivotZ;
    /**
     * All ten sliders in creation order. visibleTuningSliders picks the subset and order that is
     * actually laid out.
     */
    private final List<FloatSlider> sliders = new ArrayList<>();
    /**
     * Every widget added through addUiWidget. Rendering and focus mode use it to hide, blank and
     * restore the widgets as one group.
     */
    private final List<AbstractWidget> uiWidgets = new ArrayList<>();
    /**
     * Slider currently being dragged. While it is non-null, only this slider is drawn and enabled,
     * and wheel scrolling and scrollbar clicks are ignored.
     */
    private FloatSlider activeSlider = null;

    private EditBox profileNameBox;
    /**
     * Names from TuningProfileManager.listProfiles. selectedProfile indexes into this list, with
     * -1 meaning no selection.
     */
    private List<String> profiles = List.of();

    private int selectedProfile = -1;
    private String statusMessage = "";
    /**
     * Set while slider values are written from code, so each slider's change callback skips
     * applyToCurrentProfile and does not commit half-updated values.
     */
    private boolean syncing = false;
    /**
     * True when the window is narrower than 640 pixels. The editor and the profile panel then
     * share one column, and pageButton toggles profilesPage to choose which one is shown.
     */
    private boolean compactLayout = false;
    private boolean profilesPage;
    /**
     * False until the first init finishes. It decides whether init resets the unsaved flag and
     * captures the baseline, or instead restores the name the user had typed.
     */
    private boolean initializedOnce;
    private Button pageButton;
    private int visibleSliderCount = MAX_VISIBLE_SLIDERS;
    /**
     * Whole-window scroll. layoutWidgets sets both values back to zero on each call, and place
     * subtracts scrollOffset from every y position.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Index of the first profile in the list view, kept within 0 to profiles.size() minus the
     * visible row count.
     */
    private int profileListScroll = 0;
    private boolean draggingMainScrollbar = false;
    private boolean draggingProfileScrollbar = false;
    private boolean draggingSliderScrollbar = false;
    /**
     * Index of the first visible slider in the slider viewport, from 0 to maxSliderScroll.
     */
    private int sliderScrollOffset = 0;
    private int maxSliderScroll = 0;
    private int sliderViewportLeft = 0;
    private int sliderViewportRight = 0;
    private int sliderViewportTop = 0;
    private int sliderViewportBottom = 0;
    /**
     * Fixed pool of list row buttons. updateProfileRowButtons rebinds their labels to profile
     * names as the list scrolls, so no buttons are created after init.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();
    private int containerLeft = 0;
    private int containerRight = 0;
    private int mainScrollX = 0;
    private int mainScrollTop = 0;
    private int mainScrollBottom = 0;
    private int profileScrollX = 0;
    private int profileScrollTop = 0;
    private int profileScrollBottom = 0;
    private int mainPanelLeft = 0;
    private int mainPanelTop = 0;
    private int mainPanelRight = 0;
    private int mainPanelBottom = 0;
    private int leftPanelLeft = 0;
    private int leftPanelTop = 0;
    private int leftPanelRight = 0;
    private int leftPanelBottom = 0;
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;
    private EditorTarget editorTarget = EditorTarget.ITEM;
    /**
     * Set by every edit applied to the live tuning. It is cleared by a successful save, load or
     * reset to default, or by deleting the active profile. onClose checks it.
     */
    private boolean hasUnsavedProfileChanges = false;
    /**
     * While true, all keyboard and mouse input goes to the delete overlay. The profile name is
     * captured when the overlay opens.
     */
    private boolean deleteProfileConfirmOpen = false;
    private String pendingDeleteProfileName = null;
    /**
     * Pixel rectangles of the delete overlay and its Cancel and Delete buttons.
     * recalcDeleteConfirmLayout computes them, and both drawing and hit testing read them.
     */
    private int deleteModalLeft = 0;
    private int deleteModalTop = 0;
    private int deleteModalRight = 0;
    private int deleteModalBottom = 0;
    private int deleteConfirmButtonLeft = 0;
    private int deleteConfirmButtonTop = 0;
    private int deleteConfirmButtonRight = 0;
    private int deleteConfirmButtonBottom = 0;
    private int deleteCancelButtonLeft = 0;
    private int deleteCancelButtonTop = 0;
    private int deleteCancelButtonRight = 0;
    private int deleteCancelButtonBottom = 0;
    /**
     * Copies of the live tuning taken by captureRuntimeBaseline. restoreRuntimeBaseline writes
     * them back when the user discards unsaved edits on close.
     */
    private ToolTuning.Profile baselineItemGlobalRight;
    private ToolTuning.Profile baselineItemGlobalLeft;
    private Map<Identifier, ToolTuning.SpecificSnapshot> baselineItemSpecifics = new HashMap<>();
    private ArmToolTuning.Profile baselineArmGlobalRight;
    private ArmToolTuning.Profile baselineArmGlobalLeft;
    private Map<Identifier, ArmToolTuning.SpecificSnapshot> baselineArmSpecifics = new HashMap<>();
    private FishingLineProxyTuning.Profile baselineFishingLineRight;
    private FishingLineProxyTuning.Profile baselineFishingLineLeft;

    public TuningWorkbenchScreen() {
        super(Component.translatable("punchy.tuning.ui.title"));
    }

    /**
     * Lets render code ask whether the workbench is the current screen. It returns true for any
     * open workbench, whatever the target or drag state.
     */
    public static boolean shouldRenderPivotMarker() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || !(mc.screen instanceof TuningWorkbenchScreen screen)) {
            return false;
        }
        return true;
    }

    /**
     * Builds every widget from scratch, so the old lists are cleared first. Widgets are created at
     * 0,0 and only layoutWidgets at the end gives them real positions. The order of addUiWidget
     * calls is the order in uiWidgets, which is also the order in which styled buttons are drawn.
     */
    @Override
    protected void init() {
        // Read before clearWidgets drops the old edit box, so that a re-init can put the typed
        // draft back.
        String profileDraft = profileNameBox == null ? "" : profileNameBox.getValue();
        activeSlider = null;
        clearWidgets();
        sliders.clear();
        uiWidgets.clear();
        profileRowButtons.clear();

        int sw = 200, sh = SLIDER_HEIGHT;

        // Toggles only in the arm editor; other targets keep SPECIFIC. After a toggle, labels come
        // first, then slider values and visibility for the new scope, then layout, because in arm
        // GLOBAL the rotation sliders drop out of the slider list.
        scopeButton = addUiWidget(Button.builder(scopeLabel(), b -> {
            if (!isArmEditor()) {
                return;
            }
            scope = switch (scope) {
                case GLOBAL -> Scope.SPECIFIC;
                case SPECIFIC -> Scope.GLOBAL;
            };
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(110, CONTROL_HEIGHT).build());

        // Flipping the hand can be undone at once by autoKindFromHeldItem when the new hand is
        // empty and the other is not. The kind is then resolved from that hand's stack before the
        // sliders reload.
        handButton = addUiWidget(Button.builder(handLabel(), b -> {
            offHand = !offHand;
            autoKindFromHeldItem();
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(90, CONTROL_HEIGHT).build());

        // activeSlider is cleared because the set of sliders changes with the target: pivots are
        // hidden for arm and line, and rotations are hidden for arm global.
        targetButton = addUiWidget(Button.builder(targetLabel(), b -> {
            cycleEditorTarget();
            normalizeScopeForTarget();
            activeSlider = null;
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(92, CONTROL_HEIGHT).build());

        // Display-only header with no action and never active. renderKindButtonContent paints the
        // held item's icon and name over it.
        kindButton = addUiWidget(Button.builder(kindLabel(), b -> {
        }).pos(0, 0).size(160, CONTROL_HEIGHT).build());
        kindButton.active = false;

        // These ranges are the item and arm defaults. configureSliderRangesForCurrentTarget widens
        // them for the fishing line and narrows them back.
        offX = addSlider(0, 0, sw, sh, "offX", -2f, 2f);
        offY = addSlider(0, 0, sw, sh, "offY", -2f, 2f);
        offZ = addSlider(0, 0, sw, sh, "offZ", -2f, 2f);
        rotX = addSlider(0, 0, sw, sh, "rotX", -180f, 180f);
        rotY = addSlider(0, 0, sw, sh, "rotY", -180f, 180f);
        rotZ = addSlider(0, 0, sw, sh, "rotZ", -180f, 180f);
        scale = addSlider(0, 0, sw, sh, "scale", 0.1f, 3.0f);
        pivotX = addSlider(0, 0, sw, sh, "pivotX", -1f, 1f);
        pivotY = addSlider(0, 0, sw, sh, "pivotY", -1f, 1f);
        pivotZ = addSlider(0, 0, sw, sh, "pivotZ", -1f, 1f);

        // Asks the manager to drop the active profile and return to defaults. On success the
        // unsaved flag is cleared and the baseline is taken again, so a later discard goes back to
        // the defaults and not to the edits made before the reset.
        resetButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.reset_to_default"), b -> {
            boolean ok = TuningProfileManager.unloadActiveProfileToDefault();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.reset_to_default_done").getString()
                    : Component.translatable("punchy.tuning.ui.status.reset_to_default_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
                captureRuntimeBaseline();
            }
            refreshProfiles(true);
            loadFromCurrentProfile();
            if (ok) {
                captureRuntimeBaseline();
            }
        }).pos(0, 0).size(120, CONTROL_HEIGHT).build());

        // Resets only the profile the sliders currently address, then reloads the sliders from it.
        resetCurrentButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.reset_current"), b -> {
            resetCurrentProfile();
            loadFromCurrentProfile();
        }).pos(0, 0).size(120, CONTROL_HEIGHT).build());

        // Copies a mirrored version of the current hand's profile onto the other arm. The sliders
        // are then reloaded, but they still show the current hand.
        mirrorButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.mirror_hand"), b -> {
            mirrorToOtherHand();
            loadFromCurrentProfile();
        }).pos(0, 0).size(120, CONTROL_HEIGHT).build());

        // The outcome only changes the status line. Tuning state and the unsaved flag are left
        // untouched.
        exportTuningHelperButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.export_tuning_helper_dev"), b -> {
            boolean ok = PunchyTuningConfig.exportTuningHelperDevAndOpen();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.export_tuning_helper_dev_done").getString()
                    : Component.translatable("punchy.tuning.ui.status.export_tuning_helper_dev_failed").getString();
        }).pos(0, 0).size(120, CONTROL_HEIGHT).build());

        // Name used when saving, capped at 64 characters. refreshProfiles and list clicks
        // overwrite it with the selected profile's name.
        profileNameBox = new EditBox(this.font, 0, 0, 220, CONTROL_HEIGHT, Component.translatable("punchy.tuning.ui.profile_name"));
        profileNameBox.setMaxLength(64);
        addUiWidget(profileNameBox);

        // A blank name is replaced by defaultProfileName and written into the box, e.g. an
        // iron_axe in the main hand under SPECIFIC becomes iron_axe_main_specific. On success the
        // baseline becomes the saved state, and refreshProfiles(true) re-selects the active
        // profile if the manager reports one.
        saveProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.save_profile"), b -> {
            String name = profileNameBox.getValue();
            if (name == null || name.isBlank()) {
                name = defaultProfileName();
                profileNameBox.setValue(name);
            }
            boolean ok = TuningProfileManager.saveCurrentAs(name);
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_saved", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_save_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
                captureRuntimeBaseline();
            }
            refreshProfiles(true);
        }).pos(0, 0).size(106, CONTROL_HEIGHT).build());

        // Fails without calling the manager when nothing is selected. The sliders are reloaded
        // from the newly applied tuning before the list refresh. refreshProfiles(false) keeps the
        // current selection as long as it is still in range.
        loadProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.load_profile"), b -> {
            String name = selectedProfileName();
            boolean ok = name != null && TuningProfileManager.loadProfile(name);
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_loaded", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_load_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
                captureRuntimeBaseline();
            }
            loadFromCurrentProfile();
            refreshProfiles(false);
        }).pos(0, 0).size(106, CONTROL_HEIGHT).build());

        // Only opens the confirmation overlay; the deletion itself happens in
        // confirmDeleteProfile.
        deleteProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.delete_profile"), b -> {
            openDeleteProfileConfirm();
        }).pos(0, 0).size(220, CONTROL_HEIGHT).build());

        openProfilesFolderButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.open_profiles_folder"), b -> {
            boolean ok = openProfilesFolder();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profiles_folder_opened").getString()
                    : Component.translatable("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
        }).pos(0, 0).size(220, CONTROL_HEIGHT).build());

        doneButton = addUiWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).pos(0, 0).size(220, CONTROL_HEIGHT).build());

        // Each row button captures its row position, not a profile index. The profile it picks
        // depends on profileListScroll at click time.
        for (int i = 0; i < MAX_VISIBLE_SLIDERS; i++) {
            final int row = i;
            Button rowButton = addUiWidget(Button.builder(Component.empty(), b -> selectProfileAtVisibleRow(row))
                    .pos(0, 0)
                    .size(220, 14)
                    .build());
            profileRowButtons.add(rowButton);
        }

        // Shown only in the compact layout. It clears focus and any drag so that the panel being
        // hidden keeps no focused widget.
        pageButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.profiles"), b -> {
            profilesPage = !profilesPage;
            activeSlider = null;
            setFocused(null);
            layoutWidgets();
        }).pos(0, 0).size(100, CONTROL_HEIGHT).build());

        // The order matters here. Scope is normalised first, then the list is refreshed, the kind
        // is resolved from the held stack, the labels are set and the sliders are loaded, so the
        // sliders read the profile for the right kind. Only then is the first baseline taken.
        normalizeScopeForTarget();
        if (!initializedOnce) {
            hasUnsavedProfileChanges = false;
        }
        // On the first init the selection snaps to the active profile. Later inits keep whatever
        // the user selected.
        refreshProfiles(!initializedOnce);
        autoKindFromHeldItem();
        refreshHeaderButtons();
        loadFromCurrentProfile();
        if (!initializedOnce) {
            captureRuntimeBaseline();
        } else {
            // refreshProfiles has just replaced the box text with the selected name, so the draft
            // typed before the re-init is put back.
            profileNameBox.setValue(profileDraft);
        }
        initializedOnce = true;

        layoutWidgets();
    }

    /**
     * Returning false keeps the game running behind the screen, so the held item moves with the
     * sliders while the user edits.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The Done button, F9 and Escape all end here. With unsaved edits, closing waits for a
     * confirmation instead.
     */
    @Override
    public void onClose() {
        if (hasUnsavedProfileChanges) {
            confirmDiscardUnsavedProfileChanges();
            return;
        }
        super.onClose();
    }

    /**
     * Puts the live tuning back to the baseline before closing, so discarded edits do not stay
     * active in the running game.
     */
    private void discardUnsavedChangesAndClose() {
        restoreRuntimeBaseline();
        super.onClose();
    }

    /**
     * Replaces this screen with a ConfirmScreen. Confirming clears the flag and closes with the
     * baseline restored. Cancelling sets this same instance again, whose init keeps all state and
     * the typed name. Without a client the discard path runs directly.
     */
    private void confirmDiscardUnsavedProfileChanges() {
        Minecraft client = this.minecraft;
        if (client == null) {
            discardUnsavedChangesAndClose();
            return;
        }
        client.setScreen(new ConfirmScreen(
                result -> {
                    if (result) {
                        hasUnsavedProfileChanges = false;
                        discardUnsavedChangesAndClose();
                    } else {
                        client.setScreen(this);
                    }
                },
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.title"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.message"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.cancel")
        ));
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Runs applyFocusVisibility every frame, so visibility follows held-item or mode changes made
     * by ticks. In focus mode only the dragged slider is drawn, with no backdrop or panels, so the
     * item stays in clear view.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        applyFocusVisibility();
        if (this.activeSlider != null) {
            this.activeSlider.drawStyled(guiGraphics, mouseX, mouseY);
            return;
        }
        BedrockUiStyle.drawBackdrop(guiGraphics, this.width, this.height);
        drawWorkbenchPanels(guiGraphics);
        renderProfileList(guiGraphics);

        // Visible buttons and sliders are hidden and blanked for the duration of super's pass,
        // which then draws only the other widgets such as the edit box. They are drawn afterwards
        // in the BedrockUiStyle look.
        List<Button> styledButtons = new ArrayList<>();
        List<Component> originalButtonMessages = new ArrayList<>();
        List<FloatSlider> styledSliders = new ArrayList<>();
        List<Component> originalSliderMessages = new ArrayList<>();
        for (AbstractWidget widget : uiWidgets) {
            if (widget instanceof Button button && button.visible) {
                styledButtons.add(button);
                originalButtonMessages.add(button.getMessage());
                button.setMessage(Component.empty());
                button.visible = false;
                continue;
            }
            if (widget instanceof FloatSlider slider && slider.visible) {
                styledSliders.add(slider);
                originalSliderMessages.add(slider.getMessage());
                slider.setMessage(Component.empty());
                slider.visible = false;
            }
        }

        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // Visibility and messages must be restored before the styled pass, because
        // renderStyledSliders and renderStyledButtons skip widgets that are not visible.
        for (int i = 0; i < styledButtons.size(); i++) {
            styledButtons.get(i).setMessage(originalButtonMessages.get(i));
            styledButtons.get(i).visible = true;
        }
        for (int i = 0; i < styledSliders.size(); i++) {
            styledSliders.get(i).setMessage(originalSliderMessages.get(i));
            styledSliders.get(i).visible = true;
        }

        renderStyledSliders(guiGraphics, mouseX, mouseY);
        renderStyledButtons(guiGraphics, mouseX, mouseY);
        renderKindButtonContent(guiGraphics);
        renderProfileScrollbar(guiGraphics);
        renderSliderScrollbar(guiGraphics);
        renderMainScrollbar(guiGraphics);
        guiGraphics.text(
                this.font,
                this.font.plainSubstrByWidth(this.statusMessage == null ? "" : this.statusMessage, this.mainPanelRight - this.mainPanelLeft - 20),
                this.mainPanelLeft + 10,
                this.mainPanelBottom - 10,
                BedrockUiStyle.GREEN_LIGHT
        );
        // Tooltips are suppressed while the overlay is open, since the widgets under it cannot be
        // used.
        if (!this.deleteProfileConfirmOpen) {
            BedrockUiStyle.drawTooltips(guiGraphics, this.font, this.children(), mouseX, mouseY);
        }
        drawDeleteProfileConfirmOverlay(guiGraphics, mouseX, mouseY);
    }

    private void renderStyledSliders(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        for (FloatSlider slider : sliders) {
            if (!slider.visible) {
                continue;
            }
            slider.drawStyled(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * kindButton is left out here because renderKindButtonContent draws it. deleteProfileButton
     * gets the destructive style.
     */
    private void renderStyledButtons(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        for (AbstractWidget widget : uiWidgets) {
            if (!(widget instanceof Button button) || !button.visible || button == kindButton) {
                continue;
            }
            boolean destructive = button == deleteProfileButton;
            drawStyledButton(guiGraphics, button, mouseX, mouseY, destructive);
        }
    }

    /**
     * A profile row is drawn as selected when its row index plus the list scroll equals
     * selectedProfile; e.g. row 2 with scroll 3 highlights profile 5. Done and Save are drawn as
     * primary buttons.
     */
    private void drawStyledButton(
            GuiGraphicsExtractor guiGraphics,
            Button button,
            int mouseX,
            int mouseY,
            boolean destructive
    ) {
        boolean selectedProfileRow = profileRowButtons.contains(button)
                && profileRowButtons.indexOf(button) + profileListScroll == selectedProfile;
        boolean primary = button == doneButton || button == saveProfileButton;
        BedrockUiStyle.drawButton(guiGraphics, this.font, button, mouseX, mouseY, selectedProfileRow, primary, destructive, selectedProfileRow);
    }

    /**
     * Fits a label into maxTextWidth. It is returned whole if it fits, cut with an ellipsis when
     * not hovered, and shown as a marquee when hovered. The marquee rotates the label plus three
     * spaces by one character every 150 ms of wall-clock time; e.g. "abc" gives a 6-character
     * cycle with offset (millis / 150) mod 6.
     */
    private String resolveScrollableButtonLabel(String label, int maxTextWidth, boolean hovered) {
        if (label == null || label.isEmpty()) {
            return "";
        }
        if (this.font.width(label) <= maxTextWidth) {
            return label;
        }
        if (!hovered) {
            // If even the ellipsis does not fit the width, the label is clipped plainly instead.
            if (maxTextWidth > this.font.width("...")) {
                return this.font.plainSubstrByWidth(label, maxTextWidth - this.font.width("...")) + "...";
            }
            return this.font.plainSubstrByWidth(label, maxTextWidth);
        }

        String cycle = label + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return this.font.plainSubstrByWidth(label, maxTextWidth);
        }
        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % cycleLength);
        String shifted = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = this.font.plainSubstrByWidth(shifted, maxTextWidth);
        // If the window onto the rotated text shows only the padding spaces, it falls back to the
        // start of the label so the text never goes blank.
        if (visible.isBlank()) {
            visible = this.font.plainSubstrByWidth(label, maxTextWidth);
        }
        return visible;
    }

    /**
     * The window frame starts 34 pixels above mainPanelTop (but no higher than y = 2) to leave
     * room for the title. The right section is drawn only in the two-column layout.
     */
    private void drawWorkbenchPanels(GuiGraphicsExtractor guiGraphics) {
        BedrockUiStyle.drawWindow(guiGraphics, this.font, this.title.getString(), this.mainPanelLeft, Math.max(2, this.mainPanelTop - 34), this.mainPanelRight, this.mainPanelBottom);
        BedrockUiStyle.drawSection(guiGraphics, this.leftPanelLeft, this.leftPanelTop, this.leftPanelRight, this.leftPanelBottom, false);
        if (!compactLayout) {
            BedrockUiStyle.drawSection(guiGraphics, this.rightPanelLeft, this.rightPanelTop, this.rightPanelRight, this.rightPanelBottom, false);
        }
    }

    /**
     * The background hooks stay empty so the world stays visible. The backdrop comes from
     * BedrockUiStyle.drawBackdrop in extractRenderState instead.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor guiGraphics) {
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor guiGraphics) {
    }

    /**
     * Re-resolving every tick means that swapping the held item retargets the editor without
     * reopening it.
     */
    @Override
    public void tick() {
        super.tick();
        autoKindFromHeldItem();
    }

    /**
     * While the overlay is open, Escape cancels, Enter or keypad Enter confirms, and every other
     * key is consumed. F9 goes through onClose so the unsaved check still applies. Other keys go
     * to super.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.deleteProfileConfirmOpen) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                cancelDeleteProfileConfirm();
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                confirmDeleteProfile();
                return true;
            }
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_F9) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * While the overlay is open, only a left click inside the Delete or Cancel rectangle acts, and
     * every click is consumed. Scrollbar hits are tested before any widget and only when nothing
     * is being dragged, in the order slider, main, profile. A hit starts dragging and jumps the
     * scroll to the pointer.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (this.deleteProfileConfirmOpen) {
            if (button == 0) {
                if (isMouseInside(mouseX, mouseY, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom)) {
                    confirmDeleteProfile();
                    return true;
                }
                if (isMouseInside(mouseX, mouseY, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom)) {
                    cancelDeleteProfileConfirm();
                    return true;
                }
            }
            return true;
        }
        if (button == 0 && this.activeSlider == null) {
            if (maxSliderScroll > 0 && isMouseOverSliderScrollbar(mouseX, mouseY)) {
                draggingSliderScrollbar = true;
                updateSliderScrollFromMouse(mouseY);
                return true;
            }
            if (maxScroll > 0 && isMouseOverMainScrollbar(mouseX, mouseY)) {
                draggingMainScrollbar = true;
                updateMainScrollFromMouse(mouseY);
                return true;
            }
            if (maxProfileScroll() > 0 && isMouseOverProfileScrollbar(event.x(), event.y())) {
                draggingProfileScrollbar = true;
                updateProfileScrollFromMouse(event.y());
                return true;
            }
        }
        // After normal handling, a left click on an enabled, visible slider makes it activeSlider,
        // which switches to focus mode. If no slider was hit, a click inside the profile list
        // selects a row by its y position.
        boolean handled = super.mouseClicked(event, doubleClick);
        if (event.button() == 0) {
            this.activeSlider = null;
            for (FloatSlider slider : this.sliders) {
                if (!slider.visible || !slider.active) {
                    continue;
                }
                if (slider.isMouseOver(event.x(), event.y())) {
                    this.activeSlider = slider;
                    break;
                }
            }
            if (this.activeSlider == null && trySelectProfileFromList(event.x(), event.y())) {
                handled = true;
            }
            // Visibility is recomputed right away so focus mode takes effect from this click, not
            // from the next frame.
            applyFocusVisibility();
        }
        return handled;
    }

    /**
     * Ends every scrollbar drag and leaves focus mode, bringing back the full interface.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int button = event.button();
        if (this.deleteProfileConfirmOpen) {
            return true;
        }
        if (button == 0) {
            draggingMainScrollbar = false;
            draggingProfileScrollbar = false;
            draggingSliderScrollbar = false;
        }
        boolean handled = super.mouseReleased(event);
        if (event.button() == 0 && this.activeSlider != null) {
            this.activeSlider = null;
            applyFocusVisibility();
        }
        return handled;
    }

    /**
     * A scrollbar drag in progress takes priority, in the same order used for clicks. Otherwise
     * the event goes to super, which passes it on to the focused slider.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseY = event.y();
        int button = event.button();
        if (this.deleteProfileConfirmOpen) {
            return true;
        }
        if (button == 0) {
            if (draggingSliderScrollbar) {
                updateSliderScrollFromMouse(mouseY);
                return true;
            }
            if (draggingMainScrollbar) {
                updateMainScrollFromMouse(mouseY);
                return true;
            }
            if (draggingProfileScrollbar) {
                updateProfileScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * The wheel goes to the first area that can use it: the profile list, then the slider viewport
     * (not on the compact profiles page), then the whole window. The list and the slider viewport
     * move one row per event whatever the amount, because of signum; e.g. 3.0 still moves one row.
     * Window scrolling moves 24 pixels per unit.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.activeSlider == null && verticalAmount != 0.0 && isMouseOverProfileList(mouseX, mouseY)) {
            int visible = visibleProfileRows();
            int maxListScroll = Math.max(0, profiles.size() - visible);
            if (maxListScroll > 0) {
                profileListScroll = Mth.clamp(profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
                updateProfileRowButtons();
                return true;
            }
        }

        if (this.activeSlider == null && (!compactLayout || !profilesPage) && maxSliderScroll > 0 && verticalAmount != 0.0
                && isMouseInside(mouseX, mouseY, sliderViewportLeft, sliderViewportTop, sliderViewportRight, sliderViewportBottom)) {
            sliderScrollOffset = Mth.clamp(sliderScrollOffset - (int) Math.signum(verticalAmount), 0, maxSliderScroll);
            layoutWidgets();
            return true;
        }
        if (this.activeSlider == null && maxScroll > 0 && verticalAmount != 0.0) {
            scrollOffset = Mth.clamp(scrollOffset - (int) Math.round(verticalAmount * 24.0), 0, maxScroll);
            layoutWidgets();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Keeps the hand, target and kind consistent with what the player holds. It runs from init,
     * every tick and the hand toggle. With both hands empty it only refreshes the labels.
     */
    private void autoKindFromHeldItem() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }

        ItemStack stack = selectedHandStack(mc);
        if (stack == null || stack.isEmpty()) {
            // Switch to the other hand when the selected one is empty but the other holds something.
            ItemStack other = oppositeHandStack(mc);
            if (other != null && !other.isEmpty()) {
                offHand = !offHand;
                stack = other;
            }
        }

        if (stack == null || stack.isEmpty()) {
            refreshHeaderButtons();
            return;
        }
        // The kind is resolved before the fishing check so that both branches below compare
        // against the same stack.
        VanillaFirstPersonItemLayer.ToolKind resolved = resolveTuningKind(stack);
        // Drops out of the fishing line editor as soon as the stack is no longer a rod, so edits
        // stop going to the rod proxy.
        if (isFishingLineEditor() && !isFishingRodStack(stack)) {
            editorTarget = EditorTarget.ITEM;
            normalizeScopeForTarget();
            loadFromCurrentProfile();
        }
        // The sliders reload only when the kind changes. Otherwise only the labels are refreshed,
        // so the values being edited are not reset every tick.
        if (resolved != selectedKind) {
            selectedKind = resolved;
            refreshHeaderButtons();
            loadFromCurrentProfile();
            return;
        }
        refreshHeaderButtons();
    }

    /**
     * Text shown after the editing label: a fixed text for the line proxy, the empty-hand text for
     * arm SPECIFIC with nothing held, otherwise the item's registry id, or the none text when the
     * hand is empty.
     */
    private String currentHeldItemString() {
        if (isFishingLineEditor()) {
            return "fishing line proxy: rod";
        }
        if (isArmSpecificEmptyHandTarget()) {
            return Component.translatable("punchy.tuning.selection.empty_hand").getString();
        }
        Identifier id = heldItemId();
        return id == null ? Component.translatable("punchy.tuning.selection.none_item").getString() : id.toString();
    }

    /**
     * Never returns null; it returns ItemStack.EMPTY when there is no player.
     */
    private ItemStack heldItemStack() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = selectedHandStack(mc);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    private ItemStack selectedHandStack(Minecraft mc) {
        if (mc == null || mc.player == null) {
            return ItemStack.EMPTY;
        }
        return offHand ? mc.player.getOffhandItem() : mc.player.getMainHandItem();
    }

    private ItemStack oppositeHandStack(Minecraft mc) {
        if (mc == null || mc.player == null) {
            return ItemStack.EMPTY;
        }
        return offHand ? mc.player.getMainHandItem() : mc.player.getOffhandItem();
    }

    /**
     * Spear stacks are tested first and always map to SPEAR. Anything else goes to
     * ToolKindResolver with the current kind as its fallback.
     */
    private VanillaFirstPersonItemLayer.ToolKind resolveTuningKind(ItemStack stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        }
        return ToolKindResolver.resolveItemKind(stack, selectedKind);
    }

    /**
     * Every slider's callback writes all slider values, not just its own, into the current
     * profile. syncing suppresses this while values are set from code.
     */
    private FloatSlider addSlider(int x, int y, int width, int height, String key, float min, float max) {
        FloatSlider slider = new FloatSlider(x, y, width, height, key, min, max, value -> {
            if (this.syncing) {
                return;
            }
            applyToCurrentProfile();
        });
        this.sliders.add(slider);
        addUiWidget(slider);
        return slider;
    }

    /**
     * Copies the whole live tuning: item and arm globals for both arms, both specifics maps, and
     * both rod line profiles. The maps are put into new HashMaps, and the line profiles are
     * rebuilt by copyFishingLineProfile so the baseline keeps its own objects.
     */
    private void captureRuntimeBaseline() {
        this.baselineItemGlobalRight = ToolTuning.snapshotGlobal(false);
        this.baselineItemGlobalLeft = ToolTuning.snapshotGlobal(true);
        this.baselineItemSpecifics = new HashMap<>(ToolTuning.snapshotSpecifics());
        this.baselineArmGlobalRight = ArmToolTuning.snapshotGlobal(false);
        this.baselineArmGlobalLeft = ArmToolTuning.snapshotGlobal(true);
        this.baselineArmSpecifics = new HashMap<>(ArmToolTuning.snapshotSpecifics());
        this.baselineFishingLineRight = copyFishingLineProfile(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, false));
        this.baselineFishingLineLeft = copyFishingLineProfile(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, true));
    }

    /**
     * Does nothing unless all four global snapshots exist. It first reapplies the active profile
     * file, or only the loaded defaults when there is no active file or applying it fails. Then it
     * lays the captured globals, specifics and rod profiles over that. Specific entries missing a
     * key, value or kind are skipped.
     */
    private void restoreRuntimeBaseline() {
        if (this.baselineItemGlobalRight == null || this.baselineItemGlobalLeft == null
                || this.baselineArmGlobalRight == null || this.baselineArmGlobalLeft == null) {
            return;
        }
        Path activeProfileFile = TuningProfileManager.getActiveProfileFilePath();
        if (activeProfileFile == null || !PunchyTuningConfig.applyProfileFromFileLight(activeProfileFile)) {
            PunchyTuningConfig.applyLoadedDefaultsOnly();
        }
        ToolTuning.applyGlobal(false, this.baselineItemGlobalRight);
        ToolTuning.applyGlobal(true, this.baselineItemGlobalLeft);
        for (Map.Entry<Identifier, ToolTuning.SpecificSnapshot> entry : this.baselineItemSpecifics.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().kind() == null) {
                continue;
            }
            ToolTuning.applySpecific(
                    entry.getKey(),
                    entry.getValue().kind(),
                    null,
                    entry.getValue().right(),
                    entry.getValue().left()
            );
        }
        ArmToolTuning.applyGlobal(false, this.baselineArmGlobalRight);
        ArmToolTuning.applyGlobal(true, this.baselineArmGlobalLeft);
        for (Map.Entry<Identifier, ArmToolTuning.SpecificSnapshot> entry : this.baselineArmSpecifics.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().kind() == null) {
                continue;
            }
            ArmToolTuning.applySpecific(
                    entry.getKey(),
                    entry.getValue().kind(),
                    entry.getValue().right(),
                    entry.getValue().left()
            );
        }
        if (this.baselineFishingLineRight != null) {
            // Copied again before applying so the baseline objects stay separate from the live
            // ones and can be restored more than once.
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, false, copyFishingLineProfile(this.baselineFishingLineRight));
        }
        if (this.baselineFishingLineLeft != null) {
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, true, copyFishingLineProfile(this.baselineFishingLineLeft));
        }
    }

    /**
     * Pushes the addressed profile into the sliders with syncing set. Ranges are configured first.
     * When no profile is addressed, e.g. item SPECIFIC with an empty hand, the sliders keep their
     * old values and are disabled.
     */
    private void loadFromCurrentProfile() {
        configureSliderRangesForCurrentTarget();
        ToolTuning.Profile itemProfile = isItemEditor() ? getCurrentProfile() : null;
        ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
        FishingLineProxyTuning.Profile fishingLineProfile = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;
        boolean has = itemProfile != null || armProfile != null || fishingLineProfile != null;
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        this.syncing = true;
        // setFloat clamps to the slider range, so a stored value outside it shows at the nearest
        // end. The next slider change then writes that clamped value back, because every field is
        // committed together.
        if (itemProfile != null) {
            this.offX.setFloat(itemProfile.offX);
            this.offY.setFloat(itemProfile.offY);
            this.offZ.setFloat(itemProfile.offZ);
            this.rotX.setFloat(itemProfile.rotX);
            this.rotY.setFloat(itemProfile.rotY);
            this.rotZ.setFloat(itemProfile.rotZ);
            this.scale.setFloat(itemProfile.scale);
            this.pivotX.setFloat(itemProfile.pivotX);
            this.pivotY.setFloat(itemProfile.pivotY);
            this.pivotZ.setFloat(itemProfile.pivotZ);
        } else if (armProfile != null) {
            ArmToolTuning.Profile base = armEditorBaseProfile();
            this.offX.setFloat(armProfile.offX - base.offX);
            this.offY.setFloat(armProfile.offY - base.offY);
            this.offZ.setFloat(armProfile.offZ - base.offZ);
            this.rotX.setFloat(armProfile.rotX - base.rotX);
            this.rotY.setFloat(armProfile.rotY - base.rotY);
            this.rotZ.setFloat(armProfile.rotZ - base.rotZ);
            this.scale.setFloat(armProfile.scale);
            this.pivotX.setFloat(0f);
            this.pivotY.setFloat(0f);
            this.pivotZ.setFloat(0f);
        } else if (fishingLineProfile != null) {
            this.offX.setFloat(fishingLineProfile.offX);
            this.offY.setFloat(fishingLineProfile.offY);
            this.offZ.setFloat(fishingLineProfile.offZ);
            this.rotX.setFloat(fishingLineProfile.rotX);
            this.rotY.setFloat(fishingLineProfile.rotY);
            this.rotZ.setFloat(fishingLineProfile.rotZ);
            this.scale.setFloat(fishingLineProfile.scale);
            this.pivotX.setFloat(0f);
            this.pivotY.setFloat(0f);
            this.pivotZ.setFloat(0f);
        }
        this.syncing = false;
        for (FloatSlider slider : this.sliders) {
            slider.active = has;
        }
        // The arm editor always hides pivots and hides rotations in global scope. A drag that is
        // running on a slider now hidden is dropped.
        if (isArmEditor()) {
            rotX.active = !hideArmGlobalRotation && has;
            rotY.active = !hideArmGlobalRotation && has;
            rotZ.active = !hideArmGlobalRotation && has;
            rotX.visible = !hideArmGlobalRotation;
            rotY.visible = !hideArmGlobalRotation;
            rotZ.visible = !hideArmGlobalRotation;
            pivotX.active = false;
            pivotY.active = false;
            pivotZ.active = false;
            pivotX.visible = false;
            pivotY.visible = false;
            pivotZ.visible = false;
            if (activeSlider != null && (activeSlider.isPivotSlider() || (hideArmGlobalRotation && activeSlider.isRotationSlider()))) {
                activeSlider = null;
            }
        } else if (isFishingLineEditor()) {
            pivotX.active = false;
            pivotY.active = false;
            pivotZ.active = false;
            pivotX.visible = false;
            pivotY.visible = false;
            pivotZ.visible = false;
            if (activeSlider != null && activeSlider.isPivotSlider()) {
                activeSlider = null;
            }
        }
    }

    /**
     * Must run before values are loaded. setRange keeps the current value but clamps it, and
     * setFloat clamps to the range, so loading a line rotation of 400 into a -180..180 slider
     * would show 180.
     */
    private void configureSliderRangesForCurrentTarget() {
        if (isFishingLineEditor()) {
            offX.setRange(-32f, 32f);
            offY.setRange(-32f, 32f);
            offZ.setRange(-32f, 32f);
            rotX.setRange(-720f, 720f);
            rotY.setRange(-720f, 720f);
            rotZ.setRange(-720f, 720f);
            scale.setRange(0.01f, 10f);
            pivotX.setRange(-1f, 1f);
            pivotY.setRange(-1f, 1f);
            pivotZ.setRange(-1f, 1f);
            return;
        }
        offX.setRange(-2f, 2f);
        offY.setRange(-2f, 2f);
        offZ.setRange(-2f, 2f);
        rotX.setRange(-180f, 180f);
        rotY.setRange(-180f, 180f);
        rotZ.setRange(-180f, 180f);
        scale.setRange(0.1f, 3.0f);
        pivotX.setRange(-1f, 1f);
        pivotY.setRange(-1f, 1f);
        pivotZ.setRange(-1f, 1f);
    }

    /**
     * Finds the item profile the sliders address: the global profile of the target arm, or the
     * specific profile for the held stack and selected kind. Returns null in SPECIFIC with an
     * empty hand. The arm comes from selectedHandTargetsLeftArm, so for a left-handed player the
     * main hand edits left-arm tuning.
     */
    private ToolTuning.Profile getCurrentProfile() {
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                ItemStack held = heldItemStack();
                yield held == null || held.isEmpty()
                    ? null
                    : ToolTuning.getSpecificProfile(held, selectedKind, targetLeftArm);
            }
        };
    }

    private void applyToCurrentProfile() {
        // Line proxy: writes the seven fields it has (no pivots) and applies them to the rod
        // profile of the target arm.
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile profile = getCurrentFishingLineProfile();
            if (profile == null) {
                this.statusMessage = "Hold a fishing rod to edit fishing line proxy";
                return;
            }
            profile.offX = this.offX.getFloat();
            profile.offY = this.offY.getFloat();
            profile.offZ = this.offZ.getFloat();
            profile.rotX = this.rotX.getFloat();
            profile.rotY = this.rotY.getFloat();
            profile.rotZ = this.rotZ.getFloat();
            profile.scale = this.scale.getFloat();
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm(), profile);
            hasUnsavedProfileChanges = true;
            return;
        }
        // Arm: sliders hold offsets from armEditorBaseProfile, so the base is added back; e.g.
        // slider offX 0.3 over base 0.2 stores 0.5. Scale is stored as shown. The commit then goes
        // to the arm's global profile, to the EMPTY_HAND kind when nothing is held, or to the held
        // item id.
        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                this.statusMessage = Component.translatable("punchy.tuning.toast.hold_item_edit_specific").getString();
                return;
            }
            ArmToolTuning.Profile base = armEditorBaseProfile();
            profile.offX = base.offX + this.offX.getFloat();
            profile.offY = base.offY + this.offY.getFloat();
            profile.offZ = base.offZ + this.offZ.getFloat();
            profile.rotX = base.rotX + this.rotX.getFloat();
            profile.rotY = base.rotY + this.rotY.getFloat();
            profile.rotZ = base.rotZ + this.rotZ.getFloat();
            profile.scale = this.scale.getFloat();
            currentArmKind();
            boolean targetLeftArm = selectedHandTargetsLeftArm();
            switch (scope) {
                case GLOBAL -> ArmToolTuning.commitGlobal(targetLeftArm);
                case SPECIFIC -> {
                    Identifier id = heldItemId();
                    if (id == null) {
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, targetLeftArm);
                    } else {
                        ArmToolTuning.commitSpecific(id, targetLeftArm);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            return;
        }

        // Item: writes all ten fields including the pivots. recomputeRadians runs after the
        // rotation fields change and before the commit.
        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            this.statusMessage = Component.translatable("punchy.tuning.toast.hold_item_edit_specific").getString();
            return;
        }

        profile.offX = this.offX.getFloat();
        profile.offY = this.offY.getFloat();
        profile.offZ = this.offZ.getFloat();
        profile.rotX = this.rotX.getFloat();
        profile.rotY = this.rotY.getFloat();
        profile.rotZ = this.rotZ.getFloat();
        profile.scale = this.scale.getFloat();
        profile.pivotX = this.pivotX.getFloat();
        profile.pivotY = this.pivotY.getFloat();
        profile.pivotZ = this.pivotZ.getFloat();
        profile.recomputeRadians();

        boolean targetLeftArm = selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> ToolTuning.commitGlobal(targetLeftArm);
            // Specific: without a held id nothing is committed. Otherwise both arms' profiles are
            // fetched again, by stack when one is held, and passed to applySpecific together with
            // the stack's custom model data and rename key. The arm not being edited is thus
            // submitted unchanged.
            case SPECIFIC -> {
                Identifier id = heldItemId();
                if (id == null) {
                    return;
                }
                ItemStack held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                if (held != null && !held.isEmpty()) {
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }
                ToolTuning.Profile right = held == null || held.isEmpty()
                    ? ToolTuning.getSpecificProfile(id, selectedKind, false)
                    : ToolTuning.getSpecificProfile(held, selectedKind, false);
                ToolTuning.Profile left = held == null || held.isEmpty()
                    ? ToolTuning.getSpecificProfile(id, selectedKind, true)
                    : ToolTuning.getSpecificProfile(held, selectedKind, true);
                ToolTuning.applySpecific(
                    id,
                    cmd,
                    selectedKind,
                    renamed,
                    null,
                    null,
                    null,
                    null,
                    null,
                    right,
                    left
                );
            }
        }
        hasUnsavedProfileChanges = true;
    }

    /**
     * Fishing line delegates to FishingLineProxyTuning.reset. Arm sets all deltas to zero and
     * scale to the base scale, which stores the base profile itself. Item goes to identity: zero
     * offsets, rotations and pivots, with scale 1. Arm and item return quietly when no profile is
     * addressed.
     */
    private void resetCurrentProfile() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
            loadFromCurrentProfile();
            hasUnsavedProfileChanges = true;
            this.statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
            return;
        }
        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                return;
            }
            // syncing keeps each setFloat from committing a half-reset state. The single
            // applyToCurrentProfile call afterwards commits all values and sets the unsaved flag.
            this.syncing = true;
            this.offX.setFloat(0f);
            this.offY.setFloat(0f);
            this.offZ.setFloat(0f);
            this.rotX.setFloat(0f);
            this.rotY.setFloat(0f);
            this.rotZ.setFloat(0f);
            this.scale.setFloat(armEditorBaseProfile().scale);
            this.syncing = false;
            applyToCurrentProfile();
            this.statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
            return;
        }

        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            return;
        }
        this.syncing = true;
        this.offX.setFloat(0f);
        this.offY.setFloat(0f);
        this.offZ.setFloat(0f);
        this.rotX.setFloat(0f);
        this.rotY.setFloat(0f);
        this.rotZ.setFloat(0f);
        this.scale.setFloat(1f);
        this.pivotX.setFloat(0f);
        this.pivotY.setFloat(0f);
        this.pivotZ.setFloat(0f);
        this.syncing = false;
        applyToCurrentProfile();
        this.statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
    }

    /**
     * Writes a mirrored copy of the current arm's profile to the opposite arm and leaves the
     * current arm as it is. How each value flips is up to the respective mirror method.
     */
    private void mirrorToOtherHand() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile src = getCurrentFishingLineProfile();
            if (src == null) {
                return;
            }
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, !selectedHandTargetsLeftArm(), FishingLineProxyTuning.mirror(src));
            hasUnsavedProfileChanges = true;
            this.statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
            return;
        }
        if (isArmEditor()) {
            ArmToolTuning.Profile src = getCurrentArmProfile();
            if (src == null) {
                return;
            }
            ArmToolTuning.Profile mirrored = src.mirror();
            boolean other = !selectedHandTargetsLeftArm();
            PlayerArmModelLayer.ToolKind armKind = currentArmKind();
            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.applyGlobal(other, mirrored);
                    ArmToolTuning.commitGlobal(other);
                }
                case SPECIFIC -> {
                    Identifier id = heldItemId();
                    if (id == null) {
                        // With an empty hand, the mirror goes into the EMPTY_HAND kind profile of
                        // the other arm.
                        ArmToolTuning.apply(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other, mirrored);
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other);
                        break;
                    }
                    // applySpecific takes both arms, so the other arm gets the mirror and the
                    // current one is read back unchanged. For example, editing the right arm
                    // (other is true) gives right as stored and left mirrored.
                    ArmToolTuning.Profile right = other ? ArmToolTuning.getSpecificProfile(id, armKind, false) : mirrored;
                    ArmToolTuning.Profile left = other ? mirrored : ArmToolTuning.getSpecificProfile(id, armKind, true);
                    ArmToolTuning.applySpecific(id, armKind, right, left);
                }
            }
            hasUnsavedProfileChanges = true;
            this.statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
            return;
        }

        ToolTuning.Profile src = getCurrentProfile();
        if (src == null) {
            return;
        }
        ToolTuning.Profile mirrored = src.mirror();
        boolean other = !selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.applyGlobal(other, mirrored);
                ToolTuning.commitGlobal(other);
            }
            case SPECIFIC -> {
                Identifier id = heldItemId();
                if (id == null) {
                    return;
                }
                ItemStack held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                if (held != null && !held.isEmpty()) {
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }
                // Same pairing rule as the arm branch. Lookups use the stack when one is held, so
                // custom model data and rename keys resolve to the same entry as the edit did.
                ToolTuning.Profile right = other
                    ? (held == null || held.isEmpty()
                        ? ToolTuning.getSpecificProfile(id, selectedKind, false)
                        : ToolTuning.getSpecificProfile(held, selectedKind, false))
                    : mirrored;
                ToolTuning.Profile left = other
                    ? mirrored
                    : (held == null || held.isEmpty()
                        ? ToolTuning.getSpecificProfile(id, selectedKind, true)
                        : ToolTuning.getSpecificProfile(held, selectedKind, true));
                ToolTuning.applySpecific(
                    id,
                    cmd,
                    selectedKind,
                    renamed,
                    null,
                    null,
                    null,
                    null,
                    null,
                    right,
                    left
                );
            }
        }
        hasUnsavedProfileChanges = true;
        this.statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
    }

    private Component scopeLabel() {
        return Component.translatable(this.scope.key);
    }

    private Component handLabel() {
        return this.offHand ? Component.translatable("punchy.tuning.ui.hand.off") : Component.translatable("punchy.tuning.ui.hand.main");
    }

    /**
     * The fishing line editor shows a fixed label; otherwise the translated editing text wraps
     * currentHeldItemString.
     */
    private Component kindLabel() {
        if (isFishingLineEditor()) {
            return Component.literal("Editing fishing line proxy: rod");
        }
        return Component.translatable("punchy.tuning.ui.editing_item", currentHeldItemString());
    }

    /**
     * Paints over the blank kind button: the held item's icon, centred vertically (height 20 gives
     * a 2 px offset), then its hover name clipped to the remaining width (at least 8 px), or the
     * none text when the hand is empty. A divider 3 px above the slider viewport is drawn only if
     * it falls below the button.
     */
    private void renderKindButtonContent(GuiGraphicsExtractor guiGraphics) {
        if (kindButton == null || !kindButton.visible) {
            return;
        }
        int x = kindButton.getX();
        int y = kindButton.getY();
        int height = kindButton.getHeight();
        ItemStack stack = heldItemStack();
        int textX = x + 4;
        String label = Component.translatable("punchy.tuning.selection.none_item").getString();
        if (stack != null && !stack.isEmpty()) {
            int iconX = x + 5;
            int iconY = y + Math.max(0, (height - 16) / 2);
            renderItemIcon(guiGraphics, stack, iconX, iconY);
            textX = iconX + 22;
            label = stack.getHoverName().getString();
        }
        String clipped = this.font.plainSubstrByWidth(label, Math.max(8, x + kindButton.getWidth() - textX - 4));
        guiGraphics.text(this.font, clipped, textX, y + Math.max(0, (height - this.font.lineHeight) / 2), BedrockUiStyle.WHITE, false);
        int dividerY = sliderViewportTop - 3;
        if (dividerY >= y + height + 1) {
            guiGraphics.fill(this.leftPanelLeft + 4, dividerY, this.leftPanelRight - 4, dividerY + 1, BedrockUiStyle.DIVIDER);
        }
    }

    private void renderItemIcon(GuiGraphicsExtractor guiGraphics, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty() || guiGraphics == null) {
            return;
        }
        guiGraphics.item(stack, x, y);
    }

    private Component targetLabel() {
        return switch (this.editorTarget) {
            case ITEM -> Component.translatable("punchy.tuning.ui.editor.item");
            case ARM -> Component.translatable("punchy.tuning.ui.editor.arm");
            case FISHING_LINE -> Component.literal("Line");
        };
    }

    /**
     * Registry id of the selected hand's item. It is null when there is no player or the hand is
     * empty, and that null routes arm edits to EMPTY_HAND.
     */
    private Identifier heldItemId() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return null;
        }
        ItemStack stack = selectedHandStack(mc);
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /**
     * Reloads the names and works out the selection again. When clampSelection is true or the old
     * index is invalid, the active profile wins. With clampSelection and no active profile,
     * nothing is selected. The name box then shows the selected name or is emptied, and the row
     * labels are rebound.
     */
    private void refreshProfiles(boolean clampSelection) {
        profiles = TuningProfileManager.listProfiles();
        profileListScroll = Mth.clamp(profileListScroll, 0, Math.max(0, profiles.size() - visibleProfileRows()));
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameBox != null) {
                profileNameBox.setValue("");
            }
            updateProfileRowButtons();
            return;
        }
        if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
            String active = TuningProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = profiles.indexOf(active);
                if (activeIndex >= 0) {
                    selectedProfile = activeIndex;
                }
            } else if (clampSelection) {
                // No active profile: leave nothing selected.
                selectedProfile = -1;
            }

            // An index left past the end is clamped to the last profile; e.g. 5 with three
            // profiles becomes 2. -1 becomes 0 unless clamping was asked for.
            if (selectedProfile < 0) {
                if (!clampSelection) {
                    selectedProfile = 0;
                }
            } else {
                selectedProfile = Mth.clamp(selectedProfile, 0, profiles.size() - 1);
            }
        }
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        if (profileNameBox != null) {
            if (selected == null || selected.isBlank()) {
                profileNameBox.setValue("");
            } else {
                profileNameBox.setValue(selected);
            }
        }
        updateProfileRowButtons();
    }

    private String selectedProfileName() {
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    /**
     * The scope button is enabled only in the arm editor, the one place where scope can change.
     * The kind button is forced inactive again, since it is display-only.
     */
    private void refreshHeaderButtons() {
        if (this.scopeButton != null) {
            this.scopeButton.setMessage(scopeLabel());
            this.scopeButton.active = isArmEditor();
        }
        if (this.handButton != null) {
            this.handButton.setMessage(handLabel());
        }
        if (this.targetButton != null) {
            this.targetButton.setMessage(targetLabel());
        }
        if (this.kindButton != null) {
            this.kindButton.setMessage(kindButtonLabel());
            this.kindButton.active = false;
        }
    }

    /**
     * Clips the text to the button width minus 34, but never below 40; e.g. a 160 px button leaves
     * 126 px. Four spaces are prefixed. Styled drawing skips this button, so this message is not
     * what appears on screen.
     */
    private Component kindButtonLabel() {
        String fullText = kindLabel().getString();
        int width = this.kindButton != null ? this.kindButton.getWidth() : 160;
        int availableWidth = Math.max(40, width - 34);
        String renderText = this.font.plainSubstrByWidth(fullText, availableWidth);
        return Component.literal("    " + renderText);
    }

    /**
     * Builds base_hand_scope. base is "fishing_line_proxy", "empty_hand" for arm SPECIFIC with
     * nothing held, otherwise the item id path or "tuning"; e.g. the off hand under GLOBAL with no
     * item gives tuning_off_global.
     */
    private String defaultProfileName() {
        Identifier id = heldItemId();
        String base = isFishingLineEditor()
            ? "fishing_line_proxy"
            : (isArmSpecificEmptyHandTarget() ? "empty_hand" : (id == null ? "tuning" : id.getPath()));
        String hand = offHand ? "off" : "main";
        String sc = scope.name().toLowerCase(Locale.ROOT);
        return base + "_" + hand + "_" + sc;
    }

    /**
     * Computes all geometry from the screen size, so it is called after every state change. The
     * window is at most 720 by 350 pixels, centred with a 6 px margin, and becomes a single column
     * below 640 wide. E.g. at 854 wide: totalWidth 720, innerWidth 700, right column 200, left
     * column 488. It returns early until init has built the widgets.
     */
    private void layoutWidgets() {
        if (scopeButton == null) {
            return;
        }

        int totalWidth = Math.min(720, this.width - 12);
        int windowHeight = Math.min(350, this.height - 12);
        int windowTop = (this.height - windowHeight) / 2;
        int windowLeft = (this.width - totalWidth) / 2;
        this.mainPanelLeft = windowLeft;
        this.mainPanelRight = windowLeft + totalWidth;
        this.mainPanelTop = windowTop + 34;
        this.mainPanelBottom = windowTop + windowHeight;
        int leftX = windowLeft + 10;
        int top = windowTop + 40;
        int innerWidth = totalWidth - 20;
        compactLayout = totalWidth < 640;
        int rightWidth = compactLayout ? innerWidth : 200;
        int leftWidth = compactLayout ? innerWidth : innerWidth - rightWidth - 12;
        int rightX = compactLayout ? leftX : leftX + leftWidth + 12;
        int footerY = mainPanelBottom - 32;
        maxScroll = 0;
        scrollOffset = 0;
        containerLeft = leftX;
        containerRight = mainPanelRight - 10;

        // Three header buttons in one row, with the target button taking the rounding remainder;
        // e.g. leftWidth 488 gives headerWidth 472 and third 153, leaving 154 for the target
        // button.
        int headerWidth = leftWidth - 16;
        int third = (headerWidth - 12) / 3;
        place(scopeButton, leftX + 8, top, third);
        place(handButton, leftX + 8 + third + 6, top, third);
        place(targetButton, leftX + 8 + (third + 6) * 2, top, headerWidth - (third + 6) * 2);
        place(kindButton, leftX + 8, top + 24, headerWidth);
        // The action rows sit 48 px above the footer, and the sliders fill the space from top + 48
        // down to them. E.g. with a 350 px window, sliderTop is windowTop + 88 and actionY is
        // windowTop + 270, so (270 - 6 - 88 + 2) / 36 gives 4 visible sliders.
        int actionY = footerY - 48;
        int sliderTop = top + 48;
        visibleSliderCount = Math.max(1, Math.min(MAX_VISIBLE_SLIDERS, (actionY - 6 - sliderTop + 2) / SLIDER_STEP));
        layoutSliderViewport(leftX, sliderTop, leftWidth);
        int half = (leftWidth - 6) / 2;
        place(resetButton, leftX, actionY, half);
        place(resetCurrentButton, leftX + half + 6, actionY, leftWidth - half - 6);
        place(mirrorButton, leftX, actionY + 24, half);
        place(exportTuningHelperButton, leftX + half + 6, actionY + 24, leftWidth - half - 6);

        profileListX = rightX;
        profileListY = top;
        profileListW = rightWidth;
        // The list gets up to six 14 px rows plus 8 px of padding. With a 350 px window, (318 - 40
        // - 112) / 14 = 11 is capped to 6, so the list is 92 px tall.
        int listRows = Math.max(1, Math.min(6, (footerY - top - 112) / 14));
        profileListH = listRows * 14 + 8;
        layoutProfileRowButtons();
        // The name box and the save, load, delete and folder buttons stack below the list in 24 px
        // steps.
        int profileY = top + profileListH + 6;
        place(profileNameBox, rightX, profileY, rightWidth);
        int profileHalf = (rightWidth - 6) / 2;
        place(saveProfileButton, rightX, profileY + 24, profileHalf);
        place(loadProfileButton, rightX + profileHalf + 6, profileY + 24, rightWidth - profileHalf - 6);
        place(deleteProfileButton, rightX, profileY + 48, rightWidth);
        place(openProfilesFolderButton, rightX, profileY + 72, rightWidth);
        // In compact layout the footer row shares the page toggle and Done. In two columns, Done
        // spans the right column.
        if (compactLayout) {
            place(pageButton, leftX, footerY, half);
            place(doneButton, leftX + half + 6, footerY, leftWidth - half - 6);
        } else {
            place(doneButton, rightX, footerY, rightWidth);
        }
        pageButton.setMessage(Component.translatable(profilesPage ? "punchy.tuning.ui.editor_tab" : "punchy.tuning.ui.profiles"));
        profilesTitleX = leftX;
        profilesTitleY = top;
        // The section rectangles reach 4 px beyond the content on each side and end 4 px above the
        // footer row.
        leftPanelLeft = leftX - 4;
        leftPanelRight = leftX + leftWidth + 4;
        leftPanelTop = top - 4;
        leftPanelBottom = footerY - 4;
        rightPanelLeft = rightX - 4;
        rightPanelRight = rightX + rightWidth + 4;
        rightPanelTop = top - 4;
        rightPanelBottom = footerY - 4;
        updateProfileScrollbarRects();
        // The kind label is clipped again for the new button width. Visibility and the overlay
        // rectangle then follow the new geometry.
        this.kindButton.setMessage(kindButtonLabel());
        applyFocusVisibility();
        recalcDeleteConfirmLayout();
    }

    /**
     * The order of this list is the order on screen. Arm global drops the rotations, and arm and
     * line drop the pivots; e.g. the item editor has all ten sliders, arm global has four (offsets
     * and scale).
     */
    private List<FloatSlider> visibleTuningSliders() {
        List<FloatSlider> visible = new ArrayList<>();
        visible.add(offX);
        visible.add(offY);
        visible.add(offZ);
        if (!shouldHideArmGlobalRotationControls()) {
            visible.add(rotX);
            visible.add(rotY);
            visible.add(rotZ);
        }
        visible.add(scale);
        if (!isArmEditor() && !isFishingLineEditor()) {
            visible.add(pivotX);
            visible.add(pivotY);
            visible.add(pivotZ);
        }
        return visible;
    }

    /**
     * Positions each slider in the candidate list according to the slider scroll and makes visible
     * only the rows inside the window. E.g. ten candidates with four shown give maxSliderScroll 6,
     * and an offset of 2 shows indices 2 to 5. Sliders narrow by 14 px when a scrollbar is needed.
     * It returns the y just past the last shown row step.
     */
    private int layoutSliderViewport(int x, int top, int width) {
        List<FloatSlider> visible = visibleTuningSliders();
        int shown = Math.min(visibleSliderCount, visible.size());
        maxSliderScroll = Math.max(0, visible.size() - shown);
        sliderScrollOffset = Mth.clamp(sliderScrollOffset, 0, maxSliderScroll);

        sliderViewportLeft = x;
        sliderViewportRight = x + width;
        sliderViewportTop = top - scrollOffset;
        sliderViewportBottom = sliderViewportTop + shown * SLIDER_STEP - (SLIDER_STEP - SLIDER_HEIGHT);
        int sliderWidth = width - (maxSliderScroll > 0 ? SLIDER_SCROLLBAR_WIDTH + 4 : 0);

        // Every slider is reset first, so the ones left out of the candidate list (such as pivots
        // in arm mode) stay hidden and disabled.
        for (FloatSlider slider : sliders) {
            slider.visible = false;
            slider.active = false;
        }
        for (int index = 0; index < visible.size(); index++) {
            FloatSlider slider = visible.get(index);
            int y = top + (index - sliderScrollOffset) * SLIDER_STEP - scrollOffset;
            slider.setX(x);
            slider.setY(y);
            slider.setWidth(sliderWidth);
            boolean inViewport = index >= sliderScrollOffset && index < sliderScrollOffset + shown;
            slider.visible = inViewport;
        }
        return top + shown * SLIDER_STEP;
    }

    /**
     * Draws only the recessed list area and, when there are no profiles, a placeholder. The names
     * themselves are the row buttons drawn on top.
     */
    private void renderProfileList(GuiGraphicsExtractor guiGraphics) {
        if ((compactLayout && !profilesPage) || profileListW <= 0 || profileListH <= 0) {
            return;
        }
        int x0 = profileListX;
        int y0 = profileListY;
        int x1 = profileListX + profileListW;
        int y1 = profileListY + profileListH;
        BedrockUiStyle.drawListWell(guiGraphics, x0, y0, x1, y1);

        if (profiles.isEmpty()) {
            guiGraphics.text(this.font, Component.translatable("punchy.tuning.selection.none_item"), x0 + 6, y0 + 6, BedrockUiStyle.MUTED);
            return;
        }
    }

    /**
     * The thumb height is the track height scaled by viewH over viewH + maxScroll, at least 10 px.
     * Its offset scales scrollOffset over the rest of the track.
     */
    private void renderMainScrollbar(GuiGraphicsExtractor guiGraphics) {
        if (maxScroll <= 0) {
            return;
        }
        int barW = 8;
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int viewH = Math.max(1, this.height - 16);
        int contentH = viewH + maxScroll;
        int thumbH = Math.max(10, Math.round(trackH * ((float) viewH / (float) contentH)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * ((float) scrollOffset / (float) maxScroll));
        int thumbTop = mainScrollTop + thumbOffset;
        BedrockUiStyle.drawScrollbar(guiGraphics, this.mainScrollX, this.mainScrollTop, this.mainScrollBottom, barW, thumbTop, Math.min(this.mainScrollBottom, thumbTop + thumbH), this.draggingMainScrollbar);
    }

    /**
     * The thumb is the track height times the shown fraction, at least 12 px. E.g. a 142 px track
     * with 4 of 10 sliders shown gives a 57 px thumb, and the offset moves over the remaining 85
     * px.
     */
    private void renderSliderScrollbar(GuiGraphicsExtractor guiGraphics) {
        if ((compactLayout && profilesPage) || maxSliderScroll <= 0) {
            return;
        }
        int trackHeight = Math.max(1, sliderViewportBottom - sliderViewportTop);
        int total = visibleSliderCount + maxSliderScroll;
        int thumbHeight = Math.max(12, Math.round((float) trackHeight * (float) visibleSliderCount / (float) total));
        int thumbMax = Math.max(0, trackHeight - thumbHeight);
        int thumbOffset = maxSliderScroll == 0 ? 0 : Math.round((float) thumbMax * (float) sliderScrollOffset / (float) maxSliderScroll);
        int x = sliderViewportRight - SLIDER_SCROLLBAR_WIDTH;
        BedrockUiStyle.drawScrollbar(guiGraphics, x, sliderViewportTop, sliderViewportBottom, SLIDER_SCROLLBAR_WIDTH, sliderViewportTop + thumbOffset, Math.min(sliderViewportBottom, sliderViewportTop + thumbOffset + thumbHeight), draggingSliderScrollbar);
    }

    /**
     * Same proportion for the list; e.g. an 88 px track with 6 of 10 profiles visible gives a 53
     * px thumb. Hidden when the compact layout shows the editor or when everything fits.
     */
    private void renderProfileScrollbar(GuiGraphicsExtractor guiGraphics) {
        int maxListScroll = maxProfileScroll();
        if ((compactLayout && !profilesPage) || maxListScroll <= 0 || profileListH <= 0) {
            return;
        }

        int barW = 8;
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int visible = Math.max(1, visibleProfileRows());
        int total = Math.max(visible, profiles.size());
        int thumbH = Math.max(10, Math.round(trackH * ((float) visible / (float) total)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxListScroll == 0 ? 0 : Math.round(thumbMax * ((float) profileListScroll / (float) maxListScroll));
        int thumbTop = profileScrollTop + thumbOffset;
        BedrockUiStyle.drawScrollbar(guiGraphics, this.profileScrollX, this.profileScrollTop, this.profileScrollBottom, barW, thumbTop, Math.min(this.profileScrollBottom, thumbTop + thumbH), this.draggingProfileScrollbar);
    }

    /**
     * Rows are 14 px each inside the list height minus 8 px of padding, at least 1. Since
     * layoutWidgets sets the height to rows * 14 + 8, this returns that same row count.
     */
    private int visibleProfileRows() {
        if (profileListH <= 0) {
            return 1;
        }
        int rows = (profileListH - 8) / 14;
        return Math.max(1, rows);
    }

    /**
     * Half-open rectangle test. It is also false whenever the compact layout is showing the editor
     * page.
     */
    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        return (!compactLayout || profilesPage)
                && mouseX >= profileListX
                && mouseX < profileListX + profileListW
                && mouseY >= profileListY
                && mouseY < profileListY + profileListH;
    }

    private boolean isMouseOverMainScrollbar(double mouseX, double mouseY) {
        return mouseX >= mainScrollX && mouseX < mainScrollX + 4
                && mouseY >= mainScrollTop && mouseY < mainScrollBottom;
    }

    /**
     * Covers the SLIDER_SCROLLBAR_WIDTH strip at the right of the slider viewport, only when the
     * editor page is visible.
     */
    private boolean isMouseOverSliderScrollbar(double mouseX, double mouseY) {
        return (!compactLayout || !profilesPage)
                && mouseX >= sliderViewportRight - SLIDER_SCROLLBAR_WIDTH
                && mouseX < sliderViewportRight
                && mouseY >= sliderViewportTop
                && mouseY < sliderViewportBottom;
    }

    private boolean isMouseOverProfileScrollbar(double mouseX, double mouseY) {
        return (!compactLayout || profilesPage)
                && mouseX >= profileScrollX && mouseX < profileScrollX + 8
                && mouseY >= profileScrollTop && mouseY < profileScrollBottom;
    }

    /**
     * Turns the pointer y into a row after 4 px of top padding and 14 px per row; e.g. 30 px below
     * the list top is row 1, which is profile profileListScroll + 1. Out-of-range rows return
     * false so the click stays unhandled.
     */
    private boolean trySelectProfileFromList(double mouseX, double mouseY) {
        if (!isMouseOverProfileList(mouseX, mouseY) || profiles.isEmpty()) {
            return false;
        }
        int relativeY = (int) mouseY - (profileListY + 4);
        int row = relativeY / 14;
        if (row < 0) {
            return false;
        }
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return false;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null) {
            profileNameBox.setValue(selectedName);
        }
        updateProfileRowButtons();
        return true;
    }

    /**
     * Scrolls just far enough to bring the selection into view; e.g. 6 visible rows, scroll 0 and
     * selection 8 give scroll 3. The result is clamped to the valid range.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }
        int visible = visibleProfileRows();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visible) {
            profileListScroll = selectedProfile - visible + 1;
        }
        int maxListScroll = Math.max(0, profiles.size() - visible);
        profileListScroll = Mth.clamp(profileListScroll, 0, maxListScroll);
    }

    /**
     * Puts the main bar 6 px right of the content but keeps it 8 px inside the screen. Its track
     * runs from y 18 to 18 px above the bottom and is at least 12 px tall.
     */
    private void updateMainScrollbarRects() {
        this.mainScrollX = Math.max(6, containerRight + 6);
        if (this.mainScrollX > this.width - 8) {
            this.mainScrollX = this.width - 8;
        }
        this.mainScrollTop = 18;
        this.mainScrollBottom = Math.max(this.mainScrollTop + 12, this.height - 18);
    }

    /**
     * The track starts 2 px below the list top and ends 2 px above its bottom, but never less than
     * 6 px below the list top.
     */
    private void updateProfileScrollbarRects() {
        // The scrollbar sits inside the list, along its right edge.
        profileScrollX = Math.max(profileListX + 2, profileListX + profileListW - 10);
        profileScrollTop = profileListY + 2;
        profileScrollBottom = profileListY + Math.max(6, profileListH - 2);
    }

    /**
     * Maps the pointer linearly onto the track; e.g. halfway down gives half of maxScroll.
     * Positions outside the track clamp to its ends.
     */
    private void updateMainScrollFromMouse(double mouseY) {
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int knobCenter = Mth.clamp((int) Math.round(mouseY) - mainScrollTop, 0, trackH);
        int newOffset = (int) Math.round(((double) knobCenter / (double) trackH) * (double) maxScroll);
        this.scrollOffset = Mth.clamp(newOffset, 0, maxScroll);
        layoutWidgets();
    }

    /**
     * E.g. 100 px into a 142 px track with maxSliderScroll 6 gives round(4.23) = 4. The slider
     * positions are then laid out again.
     */
    private void updateSliderScrollFromMouse(double mouseY) {
        int trackHeight = Math.max(1, sliderViewportBottom - sliderViewportTop);
        double ratio = Mth.clamp((mouseY - sliderViewportTop) / trackHeight, 0.0, 1.0);
        sliderScrollOffset = Mth.clamp((int) Math.round(ratio * maxSliderScroll), 0, maxSliderScroll);
        layoutWidgets();
    }

    /**
     * Same linear mapping for the list. Only the row labels are rebound, because the row buttons
     * themselves do not move.
     */
    private void updateProfileScrollFromMouse(double mouseY) {
        int maxListScroll = maxProfileScroll();
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int knobCenter = Mth.clamp((int) Math.round(mouseY) - profileScrollTop, 0, trackH);
        int newOffset = (int) Math.round(((double) knobCenter / (double) trackH) * (double) maxListScroll);
        this.profileListScroll = Mth.clamp(newOffset, 0, maxListScroll);
        updateProfileRowButtons();
    }

    private int maxProfileScroll() {
        return Math.max(0, profiles.size() - visibleProfileRows());
    }

    /**
     * Derives the panel rectangles from where the widgets actually ended up. Each edge is clamped
     * 4 px inside the screen, and each bottom is kept at least 3 px below its top.
     */
    private void updateWorkbenchPanelRects(int leftX, int leftWidth, int rightX, int rightWidth) {
        int mainLeft = Math.min(leftX, rightX) - 10;
        int mainRight = Math.max(leftX + leftWidth, rightX + rightWidth) + 10;
        int topY = Math.min(scopeButton.getY(), profileListY) - 12;
        int bottomY = Math.max(exportTuningHelperButton.getY() + exportTuningHelperButton.getHeight(), doneButton.getY() + doneButton.getHeight()) + 10;

        this.mainPanelLeft = Mth.clamp(mainLeft, 4, this.width - 4);
        this.mainPanelRight = Mth.clamp(mainRight, 4, this.width - 4);
        this.mainPanelTop = Mth.clamp(topY, 4, this.height - 4);
        this.mainPanelBottom = Mth.clamp(bottomY, 4, this.height - 4);
        if (this.mainPanelBottom <= this.mainPanelTop + 2) {
            this.mainPanelBottom = Math.min(this.height - 4, this.mainPanelTop + 3);
        }

        this.leftPanelLeft = Mth.clamp(leftX - 4, 4, this.width - 4);
        this.leftPanelRight = Mth.clamp(leftX + leftWidth + 4, 4, this.width - 4);
        this.leftPanelTop = Mth.clamp(scopeButton.getY() - 6, 4, this.height - 4);
        this.leftPanelBottom = Mth.clamp(exportTuningHelperButton.getY() + exportTuningHelperButton.getHeight() + 6, 4, this.height - 4);
        if (this.leftPanelBottom <= this.leftPanelTop + 2) {
            this.leftPanelBottom = Math.min(this.height - 4, this.leftPanelTop + 3);
        }

        this.rightPanelLeft = Mth.clamp(rightX - 4, 4, this.width - 4);
        this.rightPanelRight = Mth.clamp(rightX + rightWidth + 4, 4, this.width - 4);
        this.rightPanelTop = Mth.clamp(profileListY - 6, 4, this.height - 4);
        this.rightPanelBottom = Mth.clamp(doneButton.getY() + doneButton.getHeight() + 6, 4, this.height - 4);
        if (this.rightPanelBottom <= this.rightPanelTop + 2) {
            this.rightPanelBottom = Math.min(this.height - 4, this.rightPanelTop + 3);
        }
        recalcDeleteConfirmLayout();
    }

    /**
     * Deletes nothing. It records the selected name, opens the overlay and leaves focus mode.
     * Without a selection it only reports failure on the status line.
     */
    private void openDeleteProfileConfirm() {
        String name = selectedProfileName();
        if (name == null || name.isBlank()) {
            this.statusMessage = Component.translatable("punchy.tuning.ui.status.profile_delete_failed").getString();
            return;
        }
        this.pendingDeleteProfileName = name;
        this.deleteProfileConfirmOpen = true;
        this.activeSlider = null;
        applyFocusVisibility();
        recalcDeleteConfirmLayout();
    }

    private void cancelDeleteProfileConfirm() {
        this.deleteProfileConfirmOpen = false;
        this.pendingDeleteProfileName = null;
    }

    /**
     * Whether the profile is the active one is checked before deleting, while the manager can
     * still report it. Only in that case is the unsaved flag cleared and are the sliders and
     * baseline taken again from the tuning left live after deletion. The overlay closes whether or
     * not deletion succeeded.
     */
    private void confirmDeleteProfile() {
        String name = this.pendingDeleteProfileName;
        boolean deletedActiveProfile = name != null && name.equals(TuningProfileManager.getActiveProfileName());
        boolean ok = name != null && !name.isBlank() && TuningProfileManager.deleteProfile(name);
        if (ok && deletedActiveProfile) {
            hasUnsavedProfileChanges = false;
        }
        this.statusMessage = ok
                ? Component.translatable("punchy.tuning.ui.status.profile_deleted", name).getString()
                : Component.translatable("punchy.tuning.ui.status.profile_delete_failed").getString();
        cancelDeleteProfileConfirm();
        refreshProfiles(true);
        if (ok && deletedActiveProfile) {
            loadFromCurrentProfile();
            captureRuntimeBaseline();
        }
    }

    /**
     * The modal is at most 380 px wide, otherwise 24 px narrower than the main panel, and 112 px
     * tall, centred in the panel. The two buttons split the width minus 32 px of padding and an 8
     * px gap; e.g. 380 gives 170 px each, Cancel on the left, placed 30 px above the bottom.
     */
    private void recalcDeleteConfirmLayout() {
        int modalWidth = Math.min(380, this.mainPanelRight - this.mainPanelLeft - 24);
        int modalHeight = 112;
        this.deleteModalLeft = this.mainPanelLeft + (this.mainPanelRight - this.mainPanelLeft - modalWidth) / 2;
        this.deleteModalTop = this.mainPanelTop + (this.mainPanelBottom - this.mainPanelTop - modalHeight) / 2;
        this.deleteModalRight = this.deleteModalLeft + modalWidth;
        this.deleteModalBottom = this.deleteModalTop + modalHeight;

        int buttonHeight = 20;
        int buttonGap = 8;
        int buttonWidth = (modalWidth - 32 - buttonGap) / 2;
        this.deleteCancelButtonLeft = this.deleteModalLeft + 16;
        this.deleteCancelButtonTop = this.deleteModalBottom - 30;
        this.deleteCancelButtonRight = this.deleteCancelButtonLeft + buttonWidth;
        this.deleteCancelButtonBottom = this.deleteCancelButtonTop + buttonHeight;
        this.deleteConfirmButtonLeft = this.deleteCancelButtonRight + buttonGap;
        this.deleteConfirmButtonTop = this.deleteCancelButtonTop;
        this.deleteConfirmButtonRight = this.deleteConfirmButtonLeft + buttonWidth;
        this.deleteConfirmButtonBottom = this.deleteConfirmButtonTop + buttonHeight;
    }

    /**
     * Dims the main panel and draws the modal window with a fallback title when its key is
     * missing. The message naming the pending profile is centred, or shows "-" when no name is
     * pending, followed by the two buttons with their hover states.
     */
    private void drawDeleteProfileConfirmOverlay(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (!this.deleteProfileConfirmOpen) {
            return;
        }

        guiGraphics.fill(this.mainPanelLeft, this.mainPanelTop, this.mainPanelRight, this.mainPanelBottom, 0x85000000);
        Component title = nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.title", "Voce realmente quer fazer isso?");
        BedrockUiStyle.drawWindow(guiGraphics, this.font, title.getString(), this.deleteModalLeft, this.deleteModalTop, this.deleteModalRight, this.deleteModalBottom);

        String targetName = this.pendingDeleteProfileName == null ? "-" : this.pendingDeleteProfileName;
        Component message = nonBlankTranslatable(
                "punchy.tuning.ui.confirm_delete_profile.message",
                "Delete profile \"" + targetName + "\"?",
                targetName
        );
        String messageText = this.font.plainSubstrByWidth(message.getString(), this.deleteModalRight - this.deleteModalLeft - 24);
        int messageX = this.deleteModalLeft + (this.deleteModalRight - this.deleteModalLeft - this.font.width(messageText)) / 2;
        guiGraphics.text(this.font, messageText, messageX, this.deleteModalTop + 42, BedrockUiStyle.MUTED);

        boolean hoverCancel = isMouseInside(mouseX, mouseY, this.deleteCancelButtonLeft, this.deleteCancelButtonTop, this.deleteCancelButtonRight, this.deleteCancelButtonBottom);
        boolean hoverConfirm = isMouseInside(mouseX, mouseY, this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop, this.deleteConfirmButtonRight, this.deleteConfirmButtonBottom);
        drawModalButton(guiGraphics, this.deleteCancelButtonLeft, this.deleteCancelButtonTop, this.deleteCancelButtonRight, this.deleteCancelButtonBottom, hoverCancel, false, nonBlankTranslatable("gui.cancel", "Cancel"));
        drawModalButton(guiGraphics, this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop, this.deleteConfirmButtonRight, this.deleteConfirmButtonBottom, hoverConfirm, true, nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.confirm", "Delete"));
    }

    private void drawModalButton(
            GuiGraphicsExtractor guiGraphics,
            int left,
            int top,
            int right,
            int bottom,
            boolean hovered,
            boolean destructive,
            Component label
    ) {
        BedrockUiStyle.drawRawButton(
            guiGraphics,
            this.font,
            label.getString(),
            left,
            top,
            right,
            bottom,
            hovered,
            false,
            destructive,
            false
        );
    }

    /**
     * Inclusive on all four edges, so a point on the right or bottom edge counts as inside.
     */
    private static boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Falls back to the literal when the translation is blank or comes back as the key itself,
     * which is what Component.translatable shows for a missing key.
     */
    private static Component nonBlankTranslatable(String key, String fallback, Object... args) {
        Component translated = Component.translatable(key, args);
        String resolved = translated.getString();
        if (resolved == null || resolved.isBlank() || resolved.equals(key)) {
            return Component.literal(fallback);
        }
        return translated;
    }

    /**
     * Stacks the pool 14 px apart starting 4 px below the list top. Rows are inset 2 px and are 14
     * px narrower than the list, at least 10 px, leaving room for the scrollbar inside the right
     * edge.
     */
    private void layoutProfileRowButtons() {
        int rowHeight = 14;
        int startY = profileListY + 4;
        int rowWidth = Math.max(10, profileListW - 14);
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            rowButton.setX(profileListX + 2);
            rowButton.setY(startY + i * rowHeight);
            rowButton.setWidth(rowWidth);
            rowButton.setHeight(rowHeight);
        }
        updateProfileRowButtons();
    }

    /**
     * Binds row i to profile start + i. Rows past the end of the list or past the visible count,
     * and all rows while the compact layout shows the editor, are hidden, disabled and blanked.
     * The selected profile gets a "> " prefix.
     */
    private void updateProfileRowButtons() {
        int visible = visibleProfileRows();
        int startIndex = Mth.clamp(profileListScroll, 0, Math.max(0, profiles.size() - visible));
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            int index = startIndex + i;
            if ((compactLayout && !profilesPage) || index >= profiles.size() || i >= visible) {
                rowButton.visible = false;
                rowButton.active = false;
                rowButton.setMessage(Component.empty());
                continue;
            }
            String name = profiles.get(index);
            boolean selected = index == selectedProfile;
            rowButton.visible = true;
            rowButton.active = true;
            rowButton.setMessage(Component.literal((selected ? "> " : "") + name));
        }
    }

    /**
     * The row is checked against the visible count and the list size before anything changes, so
     * an empty or out-of-range row does nothing.
     */
    private void selectProfileAtVisibleRow(int row) {
        int visible = visibleProfileRows();
        if (row < 0 || row >= visible) {
            return;
        }
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && profileNameBox != null) {
            profileNameBox.setValue(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Tries the game platform's opener first. If that throws, it tries AWT Desktop. Returns false
     * when neither works.
     */
    private boolean openProfilesFolder() {
        try {
            Path dir = TuningProfileManager.profilesDirectoryPath();
            Util.getPlatform().openPath(dir);
            return true;
        } catch (Exception ignored) {
            try {
                Path dir = TuningProfileManager.profilesDirectoryPath();
                if (!Desktop.isDesktopSupported()) {
                    return false;
                }
                Desktop.getDesktop().open(dir.toFile());
                return true;
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    /**
     * Every y position goes through here so that the window scroll offset applies to all widgets
     * the same way.
     */
    private void place(AbstractWidget widget, int x, int baseY, int width) {
        widget.setX(x);
        widget.setY(baseY - this.scrollOffset);
        widget.setWidth(width);
    }

    /**
     * Without an active slider, everything is shown and enabled first and then narrowed. Sliders
     * are filtered by the mode rules, by lying fully inside the viewport and by the compact page.
     * The editor and profile groups follow the compact page. The page button appears only in
     * compact layout. With an active slider, every other widget is hidden and disabled.
     */
    private void applyFocusVisibility() {
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        boolean hidePivotInCurrentMode = isArmEditor() || isFishingLineEditor();
        if (this.activeSlider == null) {
            for (AbstractWidget widget : uiWidgets) {
                widget.visible = true;
                widget.active = true;
            }
            ToolTuning.Profile profile = isItemEditor() ? getCurrentProfile() : null;
            ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
            FishingLineProxyTuning.Profile fishingLineProfile = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;
            boolean has = isArmEditor() ? armProfile != null : (isFishingLineEditor() ? fishingLineProfile != null : profile != null);
            for (FloatSlider slider : this.sliders) {
                boolean available = (!hidePivotInCurrentMode || !slider.isPivotSlider())
                        && (!hideArmGlobalRotation || !slider.isRotationSlider());
                // Relies on the positions set by layoutSliderViewport, so a layout must have run
                // for this test to be current.
                boolean inViewport = slider.getY() >= sliderViewportTop
                        && slider.getY() + slider.getHeight() <= sliderViewportBottom;
                slider.visible = (!compactLayout || !profilesPage) && available && inViewport;
                // Sliders are enabled only when a profile is addressed; e.g. item SPECIFIC with an
                // empty hand shows them disabled.
                slider.active = has && slider.visible;
            }
            boolean showEditor = !compactLayout || !profilesPage;
            boolean showProfiles = !compactLayout || profilesPage;
            for (AbstractWidget widget : List.of(scopeButton, handButton, targetButton, kindButton, resetButton, resetCurrentButton, mirrorButton, exportTuningHelperButton)) {
                widget.visible = showEditor;
                widget.active = showEditor;
            }
            for (AbstractWidget widget : List.of(profileNameBox, saveProfileButton, loadProfileButton, deleteProfileButton, openProfilesFolderButton)) {
                widget.visible = showProfiles;
                widget.active = showProfiles;
            }
            pageButton.visible = pageButton.active = compactLayout;
            scopeButton.active = showEditor && isArmEditor();
            kindButton.active = false;
            updateProfileRowButtons();
            return;
        }
        for (AbstractWidget widget : uiWidgets) {
            boolean keep = widget == this.activeSlider;
            widget.visible = keep;
            widget.active = keep;
        }
    }

    /**
     * Registers the widget with the screen and records it in uiWidgets, so group hiding and styled
     * drawing can reach it.
     */
    private <T extends AbstractWidget> T addUiWidget(T widget) {
        T added = addRenderableWidget(widget);
        uiWidgets.add(added);
        return added;
    }

    /**
     * Forces SPECIFIC outside the arm editor and leaves the fishing line editor once no rod is
     * held.
     */
    private void normalizeScopeForTarget() {
        if (!isArmEditor()) {
            scope = Scope.SPECIFIC;
        }
        if (isFishingLineEditor() && !isHeldFishingRod()) {
            editorTarget = EditorTarget.ITEM;
        }
    }

    /**
     * Cycles ITEM to ARM, then ARM to FISHING_LINE when a rod is held or back to ITEM otherwise,
     * and FISHING_LINE back to ITEM.
     */
    private void cycleEditorTarget() {
        if (editorTarget == EditorTarget.ITEM) {
            editorTarget = EditorTarget.ARM;
        } else if (editorTarget == EditorTarget.ARM) {
            editorTarget = isHeldFishingRod() ? EditorTarget.FISHING_LINE : EditorTarget.ITEM;
        } else {
            editorTarget = EditorTarget.ITEM;
        }
    }

    private boolean isItemEditor() {
        return editorTarget == EditorTarget.ITEM;
    }

    private boolean isArmEditor() {
        return editorTarget == EditorTarget.ARM;
    }

    private boolean isFishingLineEditor() {
        return editorTarget == EditorTarget.FISHING_LINE;
    }

    /**
     * Null unless the selected hand holds a fishing rod, which makes the line editor's sliders
     * disabled.
     */
    private FishingLineProxyTuning.Profile getCurrentFishingLineProfile() {
        if (!isHeldFishingRod()) {
            return null;
        }
        return FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
    }

    private boolean isHeldFishingRod() {
        return isFishingRodStack(heldItemStack());
    }

    /**
     * Matches only the registry id minecraft:fishing_rod.
     */
    private boolean isFishingRodStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "minecraft".equals(id.getNamespace()) && "fishing_rod".equals(id.getPath());
    }

    /**
     * Builds a new profile from the seven values, so the copy shares no object with the source.
     */
    private static FishingLineProxyTuning.Profile copyFishingLineProfile(FishingLineProxyTuning.Profile src) {
        if (src == null) {
            return null;
        }
        return new FishingLineProxyTuning.Profile(src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ, src.scale);
    }

    /**
     * True for arm SPECIFIC with an empty selected hand, the case that edits the EMPTY_HAND kind
     * profile.
     */
    private boolean isArmSpecificEmptyHandTarget() {
        return isArmEditor() && scope == Scope.SPECIFIC && heldItemId() == null;
    }

    private boolean shouldHideArmGlobalRotationControls() {
        return isArmEditor() && scope == Scope.GLOBAL;
    }

    /**
     * Uses the arm kind with the same enum name as selectedKind when there is one. Otherwise it
     * resolves from the selected hand's stack, with AXE as the fallback.
     */
    private PlayerArmModelLayer.ToolKind currentArmKind() {
        PlayerArmModelLayer.ToolKind mappedKind = armKindForSelectedItemKind();
        if (mappedKind != null) {
            return mappedKind;
        }
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = ItemStack.EMPTY;
        if (mc != null && mc.player != null) {
            stack = selectedHandStack(mc);
        }
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    /**
     * valueOf throws for a name the arm enum does not have, and that case becomes null.
     */
    private PlayerArmModelLayer.ToolKind armKindForSelectedItemKind() {
        try {
            return PlayerArmModelLayer.ToolKind.valueOf(selectedKind.name());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The arm profile the sliders address: the global one for the target arm, the EMPTY_HAND kind
     * profile when nothing is held, or the specific profile for the held id and arm kind.
     */
    private ArmToolTuning.Profile getCurrentArmProfile() {
        PlayerArmModelLayer.ToolKind armKind = currentArmKind();
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ArmToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                Identifier id = heldItemId();
                if (id == null) {
                    yield ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, targetLeftArm);
                }
                yield ArmToolTuning.getSpecificProfile(id, armKind, targetLeftArm);
            }
        };
    }

    /**
     * Reference the arm sliders are measured from: the configured default global arm base in
     * GLOBAL scope, otherwise a fixed profile built from 1.0 and six zeros. Outside the arm editor
     * the fixed profile is used as well.
     */
    private ArmToolTuning.Profile armEditorBaseProfile() {
        if (!isArmEditor()) {
            return new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> PunchyTuningConfig.getDefaultGlobalArmBase(targetLeftArm);
            case SPECIFIC -> new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        };
    }

    /**
     * Maps the hand to a physical arm: the main hand is the player's main arm and the off hand is
     * the other one; e.g. a left-handed player's off hand gives false (right). Without a player,
     * the off hand means left.
     */
    private boolean selectedHandTargetsLeftArm() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return offHand;
        }
        boolean mainArmIsLeft = mc.player.getMainArm() == HumanoidArm.LEFT;
        return offHand ? !mainArmIsLeft : mainArmIsLeft;
    }

    /**
     * Overwrites one side of every specific arm snapshot with the given offsets, rotations and
     * scale, then reapplies each entry. The other side is passed back as it was, and entries with
     * a null key or snapshot are skipped.
     */
    private void applyArmGlobalToAllSpecifics(boolean left, ArmToolTuning.Profile newGlobal) {
        if (newGlobal == null) {
            return;
        }
        Map<Identifier, ArmToolTuning.SpecificSnapshot> specifics = ArmToolTuning.snapshotSpecifics();
        for (Map.Entry<Identifier, ArmToolTuning.SpecificSnapshot> entry : specifics.entrySet()) {
            Identifier id = entry.getKey();
            ArmToolTuning.SpecificSnapshot snap = entry.getValue();
            if (id == null || snap == null) {
                continue;
            }
            ArmToolTuning.Profile right = snap.right();
            ArmToolTuning.Profile leftProfile = snap.left();
            ArmToolTuning.Profile target = left ? leftProfile : right;
            if (target != null) {
                target.offX = newGlobal.offX;
                target.offY = newGlobal.offY;
                target.offZ = newGlobal.offZ;
                target.rotX = newGlobal.rotX;
                target.rotY = newGlobal.rotY;
                target.rotZ = newGlobal.rotZ;
                target.scale = newGlobal.scale;
            }
            ArmToolTuning.applySpecific(id, snap.kind(), right, leftProfile);
        }
    }

    /**
     * Slider that holds a 0..1 value mapped linearly onto min..max. Dragging is relative to the
     * press point, so a click never makes the value jump to the pointer.
     */
    private static final class FloatSlider extends AbstractSliderButton {
        private final String key;
        private float min;
        private float max;
        private final Consumer<Float> onChanged;
        private boolean draggingRelative;
        private double dragStartMouseX;
        private double dragStartValue;

        /**
         * Starts at 0 clamped into the range; e.g. scale, with range 0.1 to 3.0, starts at 0.1.
         */
        private FloatSlider(int x, int y, int width, int height, String key, float min, float max, Consumer<Float> onChanged) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.key = key;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            setFloat(0f);
        }

        /**
         * E.g. value 0.5 on -2..2 gives 0, and value 0.75 gives 1.
         */
        private float getFloat() {
            return Mth.lerp((float) this.value, this.min, this.max);
        }

        /**
         * Clamps, then normalises; e.g. 1.0 on -2..2 stores 0.75. Only the label is updated.
         * applyValue is not called, so the change callback does not fire.
         */
        private void setFloat(float value) {
            float clamped = Mth.clamp(value, this.min, this.max);
            this.value = (clamped - this.min) / (this.max - this.min);
            updateMessage();
        }

        /**
         * Empty or inverted ranges are ignored. The current float is kept but clamped; e.g. 300 on
         * -720..720 becomes 180 when the range narrows to -180..180.
         */
        private void setRange(float min, float max) {
            if (max <= min) {
                return;
            }
            float current = getFloat();
            this.min = min;
            this.max = max;
            setFloat(current);
        }

        /**
         * Records where the drag started and the value at that point. It does not call applyValue,
         * so a click alone changes nothing.
         */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (!this.visible || !this.active || event.button() != 0 || !this.isMouseOver(event.x(), event.y())) {
                return false;
            }
            this.draggingRelative = true;
            this.dragStartMouseX = event.x();
            this.dragStartValue = this.value;
            setFocused(true);
            return true;
        }

        /**
         * The full width minus 8 px spans the whole range; e.g. width 200 gives 192 px of travel,
         * so moving 48 px right adds 0.25, which is 1.0 on -2..2. The callback fires on every drag
         * event.
         */
        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
            if (!this.draggingRelative || event.button() != 0) {
                return false;
            }
            int travel = Math.max(1, this.getWidth() - 8);
            double delta = (event.x() - this.dragStartMouseX) / travel;
            this.value = Mth.clamp(this.dragStartValue + delta, 0.0, 1.0);
            updateMessage();
            applyValue();
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Ends only a drag this slider started, so a release elsewhere falls through to other
            // handlers.
            if (event.button() != 0 || !this.draggingRelative) {
                return false;
            }
            this.draggingRelative = false;
            return true;
        }

        /**
         * Highlighted when focused or hovered. It shows the readable name and the value to three
         * decimals, and the disabled style when inactive.
         */
        private void drawStyled(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
            if (!this.visible) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.font == null) {
                return;
            }
            boolean highlighted = this.isFocused()
                    || (mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= getY() && mouseY < getY() + getHeight());
            BedrockUiStyle.drawSlider(
                    guiGraphics,
                    mc.font,
                    getX(),
                    getY(),
                    getWidth(),
                    getHeight(),
                    displayKey(this.key),
                    String.format(Locale.ROOT, "%.3f", getFloat()),
                    this.value,
                    highlighted,
                    this.active
            );
        }

        /**
         * The message uses the raw key, e.g. "offX: 0.250", while drawStyled shows the readable
         * name.
         */
        @Override
        protected void updateMessage() {
            String v = String.format(Locale.ROOT, "%.3f", getFloat());
            setMessage(Component.literal(this.key + ": " + v));
        }

        @Override
        protected void applyValue() {
            if (this.onChanged != null) {
                this.onChanged.accept(getFloat());
            }
        }

        /**
         * Recognised purely by key string. loadFromCurrentProfile and applyFocusVisibility use
         * these checks to hide sliders by mode.
         */
        private boolean isPivotSlider() {
            return "pivotX".equals(this.key) || "pivotY".equals(this.key) || "pivotZ".equals(this.key);
        }

        private boolean isRotationSlider() {
            return "rotX".equals(this.key) || "rotY".equals(this.key) || "rotZ".equals(this.key);
        }

        /**
         * Maps the ten known keys to readable names; any other key is shown as it is.
         */
        private static String displayKey(String key) {
            if (key == null || key.isBlank()) {
                return "";
            }
            return switch (key) {
                case "offX" -> "Offset X";
                case "offY" -> "Offset Y";
                case "offZ" -> "Offset Z";
                case "rotX" -> "Rotation X";
                case "rotY" -> "Rotation Y";
                case "rotZ" -> "Rotation Z";
                case "pivotX" -> "Pivot X";
                case "pivotY" -> "Pivot Y";
                case "pivotZ" -> "Pivot Z";
                case "scale" -> "Scale";
                default -> key;
            };
        }
    }
}
