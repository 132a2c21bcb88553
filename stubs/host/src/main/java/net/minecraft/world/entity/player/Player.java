// Stand-in for Minecraft's Player: name, inventory, open container and fishing hook.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

/**
 * Built from a plain name and UUID rather than a game profile; getName returns that name as
 * literal text.
 */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public FishingHook fishing;

    protected Player(Level level, String name, UUID uuid) {
        super(level);
        this.name = name;
        setUUID(uuid);
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Back to the player's own inventory menu. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
