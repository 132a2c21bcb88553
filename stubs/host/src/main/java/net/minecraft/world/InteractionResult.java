// Stand-in for Minecraft's InteractionResult (an enum here; the game uses a sealed interface).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS(true),
    CONSUME(true),
    FAIL(false),
    PASS(false);

    private final boolean consumesAction;

    InteractionResult(boolean consumesAction) {
        this.consumesAction = consumesAction;
    }

    public boolean consumesAction() {
        return consumesAction;
    }
}
