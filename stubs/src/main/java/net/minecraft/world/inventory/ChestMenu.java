// Stand-in for Minecraft 26.1 (net.minecraft.world.inventory.ChestMenu): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest menu: the chest's rows of 9, then the player's inventory (27) and hotbar (9). */
public class ChestMenu extends AbstractContainerMenu {
    private final int containerRows;

    public ChestMenu(int containerId, Inventory inventory, Container container, int rows) {
        super(containerId);
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) {
            addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        int top = 18 + rows * 18 + 13;
        for (int i = 0; i < 27; i++) {
            addSlot(new Slot(inventory, 9 + i, 8 + i % 9 * 18, top + i / 9 * 18));
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, top + 58));
        }
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(containerId, inventory, container, 3);
    }

    /** Chest to player and player to chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        int chestEnd = containerRows * 9;
        // Chest items fill player slots from the first one onward here, while Minecraft fills them
        // in reverse, starting at the last hotbar slot.
        boolean moved = index < chestEnd ? moveItemStackTo(stack, chestEnd, slots.size()) : moveItemStackTo(stack, 0, chestEnd);
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        }
        return moved && !stack.isEmpty() ? stack : ItemStack.EMPTY;
    }
}
