// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.player.Inventory): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The player's 36 slots (0-8 the hotbar), the selected hotbar slot, and the offhand (slot 40). */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) {
            throw new IllegalArgumentException("Invalid selected slot " + slot);
        }
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public void setSelectedItem(ItemStack stack) {
        items[selected] = stack;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot == SLOT_OFFHAND) {
            return offhand;
        }
        // Slots 36 to 39 give EMPTY here, where the game keeps the armor pieces in them.
        return slot >= 0 && slot < INVENTORY_SIZE ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == SLOT_OFFHAND) {
            offhand = stack;
        } else if (slot >= 0 && slot < INVENTORY_SIZE) {
            items[slot] = stack;
        }
    }

    /** Merges into matching stacks, then fills the first empty slot; false when nothing fit. */
    public boolean add(ItemStack stack) {
        // The game first tries the selected slot and then the offhand for a matching stack, while
        // this stub merges only into slots 0 to 35.
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = items[i];
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    /** Removes one item (or the whole stack) from the selected slot and returns what was removed. */
    public ItemStack removeFromSelected(boolean fullStack) {
        ItemStack stack = getSelectedItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = stack.split(fullStack ? stack.getCount() : 1);
        if (stack.isEmpty()) {
            items[selected] = ItemStack.EMPTY;
        }
        return removed;
    }
}
