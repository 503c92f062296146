// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.screens.inventory;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a menu: slots drawn at their positions, and vanilla's mouse rules (left/right click picks up or
 * places, a press with a carried stack then a drag over slots spreads it, shift-click moves, click outside throws).
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected final T menu;
    protected final Set<Slot> quickCraftSlots = new HashSet<>();
    protected boolean isQuickCrafting;
    private int quickCraftingType;
    private int quickCraftingButton;
    private boolean skipNextRelease;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the title, the slot items and the carried stack are drawn. Vanilla also draws the
        // background, the player inventory label, the hovered-slot highlight and tooltips.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
        for (Slot slot : menu.slots) {
            graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
        if (!menu.getCarried().isEmpty()) {
            graphics.item(menu.getCarried(), mouseX - 8, mouseY - 8);
        }
    }

    /** The slot under the mouse, or null. */
    public Slot getSlotAt(double mouseX, double mouseY) {
        // Unlike vanilla, this stub does not check whether a slot is active, so a disabled slot
        // can still be hovered and clicked.
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x;
            double y = mouseY - topPos - slot.y;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) {
                return slot;
            }
        }
        return null;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        int button = event.button();
        // Only the left and right buttons act here. Unlike vanilla, a middle click (the creative
        // clone) and a double click (collecting matching items) do nothing in this stub.
        if (button != 0 && button != 1) {
            return true;
        }
        Slot slot = getSlotAt(event.x(), event.y());
        int slotId = slot != null ? slot.index : -1;
        if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) {
            slotId = AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
        }
        skipNextRelease = false;
        if (slotId != -1 && !isQuickCrafting) {
            if (menu.getCarried().isEmpty()) {
                ContainerInput input = slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE ? ContainerInput.THROW
                        : event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
                slotClicked(slot, slotId, button, input);
                skipNextRelease = true;
            } else {
                isQuickCrafting = true;
                quickCraftingButton = button;
                quickCraftSlots.clear();
                quickCraftingType = button == 0 ? 0 : 1;
            }
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        Slot slot = getSlotAt(event.x(), event.y());
        ItemStack carried = menu.getCarried();
        if (isQuickCrafting && slot != null && !carried.isEmpty()
                && carried.getCount() > quickCraftSlots.size()
                && (!slot.hasItem() || ItemStack.isSameItemSameComponents(slot.getItem(), carried)) && slot.mayPlace(carried)) {
            quickCraftSlots.add(slot);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        Slot slot = getSlotAt(event.x(), event.y());
        if (isQuickCrafting && event.button() == quickCraftingButton) {
            isQuickCrafting = false;
            if (quickCraftSlots.size() > 1) {
                slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, AbstractContainerMenu.getQuickcraftMask(0, quickCraftingType), ContainerInput.QUICK_CRAFT);
                for (Slot dragged : quickCraftSlots) {
                    slotClicked(dragged, dragged.index, AbstractContainerMenu.getQuickcraftMask(1, quickCraftingType), ContainerInput.QUICK_CRAFT);
                }
                slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, AbstractContainerMenu.getQuickcraftMask(2, quickCraftingType), ContainerInput.QUICK_CRAFT);
            } else if (!menu.getCarried().isEmpty()) {
                int slotId = slot != null ? slot.index : hasClickedOutside(event.x(), event.y(), leftPos, topPos)
                        ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : -1;
                if (slotId != -1) {
                    slotClicked(slot, slotId, event.button(), ContainerInput.PICKUP);
                }
            }
            quickCraftSlots.clear();
            return true;
        }
        if (skipNextRelease) {
            skipNextRelease = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    /** A click on a slot (null: outside or a drag step), applied through the game mode. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) {
            slotId = slot.index;
        }
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
