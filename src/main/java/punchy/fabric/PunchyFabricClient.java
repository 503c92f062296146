/*
 * Fabric client entry point that hands all client start-up to PunchyClient.init.
 */
package punchy.fabric;

import net.fabricmc.api.ClientModInitializer;

import punchy.client.PunchyClient;

public class PunchyFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PunchyClient.init();
    }
}
