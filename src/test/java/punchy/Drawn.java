package punchy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import standin.launch.StandInGame;

/** What the running game shows in first person, and pack files for the tests. */
public final class Drawn {
    private Drawn() {
    }

    /** The clip the first-person hand plays, or "none". */
    public static String clip() {
        return clip(PunchyAnimationManager.POSE_HANDLER);
    }

    public static String clip(PoseHandler handler) {
        // The current clip is only read while playing; "none" stands in for no clip so tests can
        // compare plain strings.
        return handler.isPlaying() ? handler.getCurrentClip().getName() : "none";
    }

    /** The matrix the item of that hand was last drawn at. */
    public static Matrix4f item(StandInGame game, boolean leftHand) {
        for (SubmitNodeStorage.Node node : game.minecraft().gameRenderer.getSubmitNodeStorage().nodes()) {
            // Returns the first match; the cast relies on every "item" node carrying an
            // ItemDisplayContext as its subject.
            if (node.kind().equals("item") && ((ItemDisplayContext) node.subject()).leftHand() == leftHand) {
                return node.pose();
            }
        }
        throw new AssertionError("no item drawn");
    }

    /** The rotation the right arm was last drawn at. */
    public static Quaternionf rightArm(StandInGame game) {
        GameRenderer renderer = game.minecraft().gameRenderer;
        for (SubmitNodeStorage.Node node : renderer.getSubmitNodeStorage().nodes()) {
            // Matched by identity against the renderer's own right arm part.
            if (node.subject() == renderer.itemInHandRenderer.rightArm) {
                // The unnormalized rotation is used so any scale in the pose matrix does not
                // distort the result.
                return node.pose().getUnnormalizedRotation(new Quaternionf());
            }
        }
        throw new AssertionError("no right arm drawn");
    }

    /** Degrees turned from one rotation to the other. */
    public static float degrees(Quaternionf from, Quaternionf to) {
        // The difference is the rotation from one to the other; for 0 and 30 degrees about x, this
        // gives 30.
        return (float) Math.toDegrees(from.difference(to, new Quaternionf()).angle());
    }

    public static void write(Path file, String text) throws IOException {
        // Creates the nested pack folders, which do not exist in a fresh temp directory.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
