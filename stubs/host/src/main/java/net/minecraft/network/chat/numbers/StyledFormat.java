// Stand-in for Minecraft's net.minecraft.network.chat.numbers.StyledFormat: the score as a number.
package net.minecraft.network.chat.numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class StyledFormat implements NumberFormat {
    public static final StyledFormat NO_STYLE = new StyledFormat(null);
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat(ChatFormatting.RED);
    public static final StyledFormat PLAYER_LIST_DEFAULT = new StyledFormat(ChatFormatting.YELLOW);

    /**
     * One ChatFormatting or null, where the game's class holds a full Style.
     */
    private final ChatFormatting style;

    public StyledFormat(ChatFormatting style) {
        this.style = style;
    }

    @Override
    public MutableComponent format(int value) {
        MutableComponent c = Component.literal(Integer.toString(value));
        return style == null ? c : c.withStyle(style);
    }
}
