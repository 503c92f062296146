package punchy.fabric;

import net.fabricmc.api.ClientModInitializer;

import punchy.client.PunchyClient;

/**
 * Fabric client entrypoint: starts Punchy on the client.
 */
public class PunchyFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PunchyClient.init();
    }
}
