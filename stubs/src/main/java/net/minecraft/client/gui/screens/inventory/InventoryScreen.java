// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.screens.inventory.InventoryScreen): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The survival inventory. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(new InventoryMenu(player.getInventory()), player.getInventory(), Component.translatable("container.crafting"));
    }
}
