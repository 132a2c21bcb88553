// Stand-in for Fabric API's ClientLifecycleEvents: the host fires CLIENT_STOPPING on "quit".
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Only CLIENT_STOPPING exists here; Fabric API also defines CLIENT_STARTED.
 */
public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(listeners -> client -> {
        for (ClientStopping l : listeners) {
            l.onClientStopping(client);
        }
    });

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
