/*
 * Hands a mouse press (a tap on a touch screen) on the gameplay screen to the HUD pill, and
 * cancels the press when the pill took it, so the tap opens the flip screen instead of attacking.
 */
package com.alberio.sniper.client.mobile.mixin;

import com.alberio.sniper.client.mobile.gui.MobileHudRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Shadow
    public abstract double xpos();

    @Shadow
    public abstract double ypos();

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void ahSniperMobile$tapHudPill(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        if (action == GLFW.GLFW_PRESS && MobileHudRenderer.handleGameplayTouch(Minecraft.getInstance(), xpos(), ypos())) {
            ci.cancel();
        }
    }
}
