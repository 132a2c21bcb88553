// Stand-in for Minecraft's MultiPlayerGameMode: container clicks and item use are printed
// ("[click] ...", "[use] ...") and kept; nothing is simulated.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /**
     * Clicks a slot of the open container. As in the game, a click for a container that is not the
     * player's open one is dropped (printed as "[host] click ignored ...").
     */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        String line = "container=" + containerId + " slot=" + slotId + " button=" + button + " input=" + input;
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) {
            Main.out("[host] click ignored, container not open: " + line);
            return;
        }
        clicks.add(line);
        Main.out("[click] " + line);
        player.containerMenu.incrementStateId();
    }

    /** Uses the item in hand; prints "[use] <hand>". */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        Main.out("[use] " + hand);
        return InteractionResult.SUCCESS;
    }

    /** Host-side: the clicks made so far, as "container=N slot=N button=N input=X". */
    public List<String> getClicks() {
        synchronized (clicks) {
            return new ArrayList<>(clicks);
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
