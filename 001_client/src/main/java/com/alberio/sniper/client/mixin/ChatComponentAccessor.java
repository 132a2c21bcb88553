/*
 * Exposes ChatComponent's private allMessages and trimmedMessages fields to client code through
 * Mixin-generated getters.
 */
package com.alberio.sniper.client.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * Elements are typed as wildcards, so callers must cast entries themselves.
     */
    @Accessor("allMessages")
    List<?> getAllMessages();

    @Accessor("trimmedMessages")
    List<?> getTrimmedMessages();
}
