// Stand-in for Minecraft's BuiltInRegistries: only the item registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>() {
        @Override
        public Identifier getKey(Item item) {
            return item == null ? null : Identifier.withDefaultNamespace(item.getId());
        }

        @Override
        public Item getValue(Identifier id) {
            // Looks only at the path, so any namespace matches, unlike the game's registry, which
            // keys by the full id.
            return Items.byId(id.getPath());
        }
    };
}
