/*
 * Declares the server configuration for the adaptive optimizer as a set of static values built one
 * after another on one shared builder, with SPEC built last from everything defined before it.
 * ActivityTracker reads these values through get() once SPEC reports it is loaded. The interval
 * values are used as modulo divisors on tick or substep counters, and the thresholds decide when a
 * sub-level counts as inactive.
 */
package net.zenlenix.sable_optimizer;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SableOptimizerConfig {

    /**
     * Static initializers run top to bottom, so every define call must come before SPEC is built
     * from this builder; a value declared after SPEC would not be part of the spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_OPTIMIZATION = BUILDER
            .comment("Master toggle for adaptive physics optimization.")
            .define("enableOptimization", true);

    /**
     * ActivityTracker compares with >=, so with the default of 400 the 400th consecutive slow tick
     * is the one that marks the sub-level inactive; the lower bound of 20 keeps this to at least
     * one second at 20 ticks per second.
     */
    public static final ModConfigSpec.IntValue INACTIVITY_THRESHOLD_TICKS = BUILDER
            .comment(
                "Number of ticks a sub-level must maintain near-zero velocity before",
                "its physics work is reduced. Default 400 = 20 seconds at 20 TPS."
            )
            .defineInRange("inactivityThresholdTicks", 400, 20, Integer.MAX_VALUE);

    /**
     * The tracker tests combined < threshold, so a value of 0.0 means no sub-level can ever become
     * inactive, and a velocity exactly equal to the threshold counts as moving.
     */
    public static final ModConfigSpec.DoubleValue VELOCITY_THRESHOLD = BUILDER
            .comment(
                "Combined linear + angular velocity magnitude (m/s) below which a sub-level",
                "is considered stationary. Default 0.01."
            )
            .defineInRange("velocityThreshold", 0.01, 0.0, 1.0);

    /**
     * Used as the divisor in counter % interval, so the minimum of 1 keeps the divisor non-zero
     * and makes every counter value pass; with 4, counters 0, 4 and 8 run and 1 to 3 do not.
     */
    public static final ModConfigSpec.IntValue ACTIVE_HEATMAP_TICK_INTERVAL = BUILDER
            .comment(
                "How often (in server ticks) the heatmap runs for active sub-levels.",
                "Default 4 (every 4 ticks). 1 = every tick (vanilla behavior).",
                "Note: Heatmap runs once per tick, not per physics substep."
            )
            .defineInRange("activeHeatmapTickInterval", 4, 1, 20);

    /**
     * Replaces the active interval once the sub-level is inactive; with 10, tick counter 20 runs
     * the heatmap and 21 to 29 skip it.
     */
    public static final ModConfigSpec.IntValue INACTIVE_HEATMAP_TICK_INTERVAL = BUILDER
            .comment(
                "How often (in server ticks) the heatmap runs for inactive sub-levels.",
                "Default 10 (every 10 ticks). Higher = less CPU usage.",
                "Note: Heatmap runs once per tick, not per physics substep."
            )
            .defineInRange("inactiveHeatmapTickInterval", 10, 1, 100);

    /**
     * Shared by shouldUpdatePose and shouldRunSubstep, which both divide a substep number by it
     * rather than the per-sub-level tick counter; with 5, substeps 0, 5 and 10 pass.
     */
    public static final ModConfigSpec.IntValue INACTIVE_POSES_SUBSTEP_INTERVAL = BUILDER
            .comment(
                "How often (in physics substeps) pose updates run for inactive sub-levels.",
                "Default 5 (every 5 substeps). Higher = less CPU usage but slower position sync.",
                "Note: Pose updates run per physics substep, not per tick."
            )
            .defineInRange("inactivePosesSubstepInterval", 5, 1, 20);

    /**
     * Checked only while a sub-level is inactive; active sub-levels tick their actors every tick
     * regardless of this value.
     */
    public static final ModConfigSpec.IntValue INACTIVE_ACTOR_TICK_INTERVAL = BUILDER
            .comment(
                "How often (in server ticks) block entity actors tick for inactive sub-levels.",
                "Default 4 (every 4 ticks). Higher = less CPU usage for block entities.",
                "Note: Actor ticks run once per tick, not per physics substep."
            )
            .defineInRange("inactiveActorTickInterval", 4, 1, 100);

    /**
     * Only consulted by shouldRunLightEngine, and only when enableOptimization is also true; when
     * false, light updates run every tick.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_LIGHT_OPTIMIZATION = BUILDER
            .comment(
                "Reduce light engine CPU usage for inactive sub-levels.",
                "When enabled, inactive sub-levels run light updates every N ticks",
                "instead of every tick. Lighting catches up when the sub-level becomes active."
            )
            .define("enableLightOptimization", true);

    /**
     * Divides the same per-sub-level tick counter as the heatmap and actor gates, so with equal
     * intervals those gates pass on the same ticks.
     */
    public static final ModConfigSpec.IntValue INACTIVE_LIGHT_TICK_INTERVAL = BUILDER
            .comment(
                "How often (in server ticks) light updates run for inactive sub-levels.",
                "Default 4 (every 4 ticks = 5 Hz). 1 = every tick (vanilla behavior).",
                "Higher = less CPU but slightly slower lighting updates on idle ships."
            )
            .defineInRange("inactiveLightTickInterval", 4, 1, 20);

    public static final ModConfigSpec.BooleanValue ENABLE_MASS_TRACKER_OPTIMIZATION = BUILDER
            .comment(
                "Skip redundant MergedMassTracker recomputation when mass data hasn't changed.",
                "Mass data only changes on block changes or contraption assembly/disassembly.",
                "When enabled, mass is recomputed once per tick instead of every physics substep."
            )
            .define("enableMassTrackerOptimization", true);

    public static final ModConfigSpec.BooleanValue ENABLE_CREATE_OPTIMIZATIONS = BUILDER
            .comment(
                "Enable server-side optimizations for Create mod kinetics and contraptions.",
                "Only effective when Create is installed. Safe to leave enabled otherwise."
            )
            .define("enableCreateOptimizations", true);

    /**
     * Built after every value above; this is the spec the mod registers as its server config.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private SableOptimizerConfig() {}
}
