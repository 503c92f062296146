// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The creative inventory; the stand-in shows the player's inventory slots (no item tabs). */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(new InventoryMenu(player.getInventory()), player.getInventory(), Component.empty());
    }
}
