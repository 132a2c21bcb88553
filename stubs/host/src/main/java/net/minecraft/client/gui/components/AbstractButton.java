// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: a widget pressed by
// a left click, or by Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused()) {
            return false;
        }
        int key = event.key();
        if (key == 257 || key == 32 || key == 335) {
            // No click sound plays before onPress here, unlike the game's button.
            onPress();
            return true;
        }
        return false;
    }
}
