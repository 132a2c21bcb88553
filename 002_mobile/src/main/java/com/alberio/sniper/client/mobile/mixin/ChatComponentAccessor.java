/*
 * Mixin generates these methods so callers can cast a ChatComponent to this interface and reach
 * its private message lists and scroll offset.
 */
package com.alberio.sniper.client.mobile.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes ChatComponent's private message lists and scroll position.
 */
@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * Elements are wildcard-typed, so callers must cast each entry themselves.
     */
    @Accessor("allMessages")
    List<?> getAllMessages();

    @Accessor("trimmedMessages")
    List<?> getTrimmedMessages();

    @Accessor("chatScrollbarPos")
    int getChatScrollbarPos();

    /**
     * Writes the field directly, with no range check applied here.
     */
    @Accessor("chatScrollbarPos")
    void setChatScrollbarPos(int chatScrollbarPos);
}
