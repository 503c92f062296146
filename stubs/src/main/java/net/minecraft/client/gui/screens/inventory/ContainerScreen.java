// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.screens.inventory.ContainerScreen): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** A chest-like container screen. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageHeight = 114 + 3 * 18;
    }
}
