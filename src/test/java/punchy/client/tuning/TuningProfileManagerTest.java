package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import punchy.client.render.ToolTuning;
import standin.launch.StandInGame;

/** A tuning profile holds the runtime transforms: saved, loaded back over other edits, deleted back to the defaults. */
class TuningProfileManagerTest {

    private static void setRightOffX(float offX) {
        ToolTuning.Profile profile = ToolTuning.snapshotGlobal(false);
        profile.offX = offX;
        ToolTuning.applyGlobal(false, profile);
    }

    @Test
    void savedProfileLoadsBackAndDeletedOneIsGone() {
        StandInGame.boot();
        float loadedOffX = ToolTuning.getGlobal(false).offX;
        setRightOffX(0.25F);
        assertTrue(TuningProfileManager.saveCurrentAs("Close"));
        assertEquals("close", TuningProfileManager.getActiveProfileName());
        setRightOffX(-1.0F);
        assertTrue(TuningProfileManager.loadProfile("close"));
        assertEquals(0.25F, ToolTuning.getGlobal(false).offX);
        assertTrue(TuningProfileManager.deleteProfile("close"));
        assertFalse(TuningProfileManager.listProfiles().contains("close"));
        assertNull(TuningProfileManager.getActiveProfileName());
        assertEquals(loadedOffX, ToolTuning.getGlobal(false).offX);
        assertFalse(TuningProfileManager.loadProfile("close"));
    }
}
