// Stand-in for Minecraft 26.1 (net.minecraft.world.inventory.AbstractContainerMenu): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: slots, the stack on the cursor, and the vanilla click rules (pick up, place, split, drag, shift-move). */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int quickcraftStatus;
    private int quickcraftType = -1;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Shift-click: moves the slot's stack to the other part of the menu; returns what is left to move, or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public static int getQuickcraftHeader(int mask) {
        return mask & 3;
    }

    public static int getQuickcraftType(int mask) {
        return mask >> 2 & 3;
    }

    public static int getQuickcraftMask(int header, int type) {
        return header & 3 | (type & 3) << 2;
    }

    /** Moves the stack into the slot range, merging first, then into empty slots; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = start; i < end && !stack.isEmpty(); i++) {
                Slot slot = slots.get(i);
                boolean empty = !slot.hasItem();
                if (pass == 0 && !empty && ItemStack.isSameItemSameComponents(slot.getItem(), stack)
                        || pass == 1 && empty && slot.mayPlace(stack)) {
                    int before = stack.getCount();
                    slot.safeInsert(stack, stack.getCount());
                    moved |= stack.getCount() != before;
                }
            }
        }
        return moved;
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId >= 0 && slotId < slots.size()) {
                    Slot slot = slots.get(slotId);
                    ItemStack rest = quickMoveStack(player, slotId);
                    while (!rest.isEmpty() && ItemStack.isSameItem(slot.getItem(), rest)) {
                        rest = quickMoveStack(player, slotId);
                    }
                }
            }
            // A throw click on a slot does nothing here, while Minecraft throws items out of that
            // slot.
            case THROW -> {
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    pickup(slotId, button, player);
                }
            }
            // Any other input does nothing in this stub, whereas Minecraft handles swap, clone and
            // pick-up-all clicks.
            default -> {
            }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                // Clicking outside the slots only deletes the carried items here, while Minecraft
                // drops them into the world as item entities.
                if (button == 0) {
                    setCarried(ItemStack.EMPTY);
                } else {
                    carried.shrink(1);
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
            }
        } else if (carried.isEmpty()) {
            setCarried(slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2));
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            setCarried(here);
        }
    }

    private void quickCraft(int slotId, int mask, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(mask);
        if ((previous != 1 || quickcraftStatus != 2) && previous != quickcraftStatus || carried.isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == 0) {
            quickcraftType = getQuickcraftType(mask);
            // Drag type 2 is always rejected here, while Minecraft accepts it for players in
            // creative mode to fill slots with full stacks.
            if (quickcraftType <= 1) {
                quickcraftStatus = 1;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == 1) {
            if (slotId < 0 || slotId >= slots.size()) {
                return;
            }
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            boolean fits = here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried) && here.getCount() < slot.getMaxStackSize(here);
            if (fits && slot.mayPlace(carried) && carried.getCount() > quickcraftSlots.size()) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == 2) {
            if (quickcraftSlots.size() == 1) {
                int index = quickcraftSlots.iterator().next().index;
                resetQuickCraft();
                pickup(index, quickcraftType, player);
                return;
            }
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int remaining = carried.getCount();
                for (Slot slot : quickcraftSlots) {
                    ItemStack here = slot.getItem();
                    int base = here.isEmpty() ? 0 : here.getCount();
                    int add = quickcraftType == 0 ? source.getCount() / quickcraftSlots.size() : 1;
                    int total = Math.min(base + add, slot.getMaxStackSize(source));
                    remaining -= total - base;
                    slot.set(source.copyWithCount(total));
                }
                source.setCount(remaining);
                setCarried(source.isEmpty() ? ItemStack.EMPTY : source);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    /** Closing the menu puts the cursor stack back into the player's inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
