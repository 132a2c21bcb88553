// Stand-in for Minecraft's BlockState: which block is at a place.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        // Only Blocks.AIR; Minecraft also treats cave and void air as air.
        return block == Blocks.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
