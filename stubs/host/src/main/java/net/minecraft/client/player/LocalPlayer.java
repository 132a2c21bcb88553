// Stand-in for Minecraft's LocalPlayer (flattened: extends Player directly): this client's player.
// Chat and action-bar messages are printed ("[chat] ...", "[actionbar] ...").
package net.minecraft.client.player;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, minecraft.getUser().getName(), minecraft.getUser().getProfileId());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** A chat line only this player sees; prints "[chat] <text>". */
    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addMessage(message);
        Main.out("[chat] " + ChatFormatting.stripFormatting(message.getString()));
    }

    /** An action-bar message; prints "[actionbar] <text>". */
    public void sendOverlayMessage(Component message) {
        Main.out("[actionbar] " + ChatFormatting.stripFormatting(message.getString()));
    }

    /** Tells the server the container is closed, then closes it here (and the screen). */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** Closes the container and the screen without telling the server (the server closed it). */
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    /** Prints "[swing]". */
    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        Main.out("[swing]");
    }
}
