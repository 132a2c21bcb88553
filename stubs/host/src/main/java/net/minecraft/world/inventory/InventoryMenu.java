// Stand-in for Minecraft's InventoryMenu (container id 0): 9 crafting/armour places, then the
// player's 27 inventory slots and 9 hotbar slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory playerInventory) {
        super(0);
        // No offhand slot: 45 slots, not Minecraft's 46, and the first nine sit in a spare
        // container.
        SimpleContainer extra = new SimpleContainer(9);
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(extra, i, 8, 8 + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }
}
