// Stand-in for Minecraft 26.1 (net.minecraft.world.inventory.InventoryMenu): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory screen menu: slots 0-26 main inventory, 27-35 hotbar, 36 offhand. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    /** Main inventory to hotbar and back; offhand to the inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        boolean moved = index < 27 ? moveItemStackTo(stack, 27, 36) : moveItemStackTo(stack, 0, 27);
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        }
        return moved && !stack.isEmpty() ? stack : ItemStack.EMPTY;
    }
}
