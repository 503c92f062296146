// Stand-in for Minecraft 26.1 (net.minecraft.world.inventory.Slot): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, backed by a container slot, at a screen position. */
public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public int getMaxStackSize(ItemStack stack) {
        return stack.getMaxStackSize();
    }

    /** Puts up to n of the stack in; returns what is left of the stack. */
    public ItemStack safeInsert(ItemStack stack, int n) {
        if (stack.isEmpty() || !mayPlace(stack)) {
            return stack;
        }
        ItemStack here = getItem();
        int room = getMaxStackSize(stack) - (here.isEmpty() ? 0 : here.getCount());
        int moved = Math.min(Math.min(n, stack.getCount()), room);
        if (moved <= 0) {
            return stack;
        }
        if (here.isEmpty()) {
            set(stack.split(moved));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(moved);
            here.grow(moved);
        }
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /** Takes up to n items out. */
    public ItemStack remove(int n) {
        ItemStack taken = getItem().split(n);
        if (getItem().isEmpty()) {
            set(ItemStack.EMPTY);
        }
        return taken;
    }
}
