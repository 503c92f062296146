/*
 * A pure function that turns the offhand render inputs into one owner plus arm and item
 * visibility. hardHide wins first, then hide policies, then pose owners, then a held item, then
 * the procedural arm.
 */
package punchy.client.state;

public final class OffhandVisualState {
    public enum Owner {
        DUAL_HANDED,
        ANIMATION,
        ITEM,
        PROCEDURAL,
        EMPTY_HIDDEN,
        SUPPRESSED
    }

    public record Inputs(
            boolean hasRenderedItem,
            boolean hasRenderableOverride,
            boolean animationOwnsArm,
            boolean dualHanded,
            boolean proceduralVisible,
            boolean suppress,
            boolean hideIncoming,
            boolean hideWhenEmpty,
            boolean hardHide
    ) {
    }

    public record Snapshot(Owner owner, boolean renderArm, boolean renderItem) {
    }

    private OffhandVisualState() {
    }

    /**
     * A hide policy suppresses everything unless a pose owner holds the arm.
     */
    public static Snapshot resolve(Inputs inputs) {
        if (inputs == null || inputs.hardHide()) {
            return new Snapshot(Owner.SUPPRESSED, false, false);
        }

        boolean hasVisualItem = inputs.hasRenderedItem() || inputs.hasRenderableOverride();
        boolean poseOwner = inputs.dualHanded() || inputs.animationOwnsArm();
        boolean hiddenByPolicy = inputs.hideIncoming()
                || inputs.suppress()
                || (inputs.hideWhenEmpty() && !hasVisualItem);

        if (hiddenByPolicy && !poseOwner) {
            return new Snapshot(Owner.SUPPRESSED, false, false);
        }
        // A hideWhenEmpty input with no visible item suppresses even when a pose owner holds the
        // arm.
        if (inputs.hideWhenEmpty() && !hasVisualItem) {
            return new Snapshot(Owner.SUPPRESSED, false, false);
        }
        // A pose owner always draws the arm, but the item only when it exists and is neither
        // suppressed nor incoming-hidden.
        if (poseOwner) {
            return new Snapshot(
                inputs.dualHanded() ? Owner.DUAL_HANDED : Owner.ANIMATION,
                true,
                hasVisualItem && !inputs.suppress() && !inputs.hideIncoming()
            );
        }
        if (hasVisualItem && !inputs.suppress() && !inputs.hideIncoming()) {
            return new Snapshot(Owner.ITEM, true, true);
        }
        if (inputs.proceduralVisible()) {
            return new Snapshot(Owner.PROCEDURAL, true, false);
        }
        return new Snapshot(Owner.EMPTY_HIDDEN, false, false);
    }
}
