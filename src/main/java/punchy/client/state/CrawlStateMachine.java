/*
 * Plays the looping crawling clip while its option is on and the player is visually crawling.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

public class CrawlStateMachine {
    private final MachineClip clip = new MachineClip("crawling", true);

    public void tick(Minecraft client) {
        clip.update(client, PunchyConfig.enableCrawlAnimation() && client.player.isVisuallyCrawling());
    }
}
