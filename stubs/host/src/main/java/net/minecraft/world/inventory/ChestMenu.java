// Stand-in for Minecraft's ChestMenu: rows*9 chest slots, then the player's 27 inventory slots and
// 9 hotbar slots, laid out as in the game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    /** A chest menu over a fresh player inventory. */
    public ChestMenu(int containerId, int rows) {
        this(containerId, new Inventory(null), rows);
    }

    public ChestMenu(int containerId, Inventory playerInventory, int rows) {
        this(containerId, playerInventory, new SimpleContainer(rows * 9), rows);
    }

    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        // Minecraft also checks that the container holds rows*9 items and calls its startOpen;
        // this stub does neither.
        super(containerId);
        this.container = container;
        this.rows = rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        int offset = (rows - 4) * 18;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + offset));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 161 + offset));
        }
    }

    public int getRowCount() {
        return rows;
    }

    public Container getContainer() {
        return container;
    }
}
