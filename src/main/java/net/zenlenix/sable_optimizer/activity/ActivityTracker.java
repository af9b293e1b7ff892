/*
 * Tracks per sub-level, keyed by UUID, how many consecutive server ticks it has stayed below the
 * velocity threshold, plus a running tick counter used as the phase for throttling. tickSubLevel
 * updates both once per tick, and the should* gates compare them against the config intervals to
 * decide whether heatmap, lighting, pose, substep or actor work runs. When the config is not
 * loaded or the master toggle is off, every gate returns true and isInactive returns false, so
 * nothing is throttled. State lives in two concurrent maps and one volatile substep field shared
 * by all sub-levels.
 */
package net.zenlenix.sable_optimizer.activity;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.zenlenix.sable_optimizer.SableOptimizerConfig;

import org.slf4j.Logger;

public final class ActivityTracker {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Stops growing once it reaches the threshold, because tickSubLevel then takes the early
     * inactive branch, so it stays at the threshold until movement resets it; raising the
     * threshold later lets counting resume.
     */
    private static final Map<UUID, Integer> INACTIVE_TICKS = new ConcurrentHashMap<>();

    /**
     * Advanced on every tracked tick, whether active or inactive, and reset to 0 on wake; the
     * gates use counter % interval, so a missing entry reads 0 and always passes.
     */
    private static final Map<UUID, Integer> SUBLEVEL_TICK_COUNTERS = new ConcurrentHashMap<>();

    /**
     * A single value for all sub-levels, set through setCurrentSubstep and read by
     * shouldRunSubstep.
     */
    private static volatile int currentSubstep = 0;

    private ActivityTracker() {}

    private static boolean isConfigLoaded() {
        return SableOptimizerConfig.SPEC.isLoaded();
    }

    public static void tickSubLevel(ServerSubLevel subLevel) {
        // While disabled nothing is counted, so existing map entries keep their last values until
        // tracking resumes.
        if (!isConfigLoaded() || !SableOptimizerConfig.ENABLE_OPTIMIZATION.get()) return;

        double velocityThreshold = SableOptimizerConfig.VELOCITY_THRESHOLD.get();
        int inactivityThreshold = SableOptimizerConfig.INACTIVITY_THRESHOLD_TICKS.get();
        UUID uuid = subLevel.getUniqueId();

        // Drops both map entries so a removed sub-level leaves nothing behind.
        if (subLevel.isRemoved()) {
            unregister(uuid);
            return;
        }

        int currentTicks = INACTIVE_TICKS.getOrDefault(uuid, 0);

        // Already inactive: only watch for movement that wakes the sub-level up
        if (currentTicks >= inactivityThreshold) {
            double combinedVelocity =
                    subLevel.latestLinearVelocity.length() + subLevel.latestAngularVelocity.length();
            // Both counters reset together, so the next tick counts from 0 and the heatmap gate,
            // whose counter is now 0, passes at once.
            if (combinedVelocity >= velocityThreshold) {
                INACTIVE_TICKS.put(uuid, 0);
                SUBLEVEL_TICK_COUNTERS.put(uuid, 0);

                LOGGER.info(
                        "[SableOptimizer] subLevel '{}' woke up after being INACTIVE (vel={} m/s)",
                        subLevel.getName(),
                        String.format("%.4f", combinedVelocity));
            } else {
                // Still advancing while inactive gives the inactive intervals their spacing: with
                // an interval of 4, counters 8 and 12 run, 9 to 11 skip.
                SUBLEVEL_TICK_COUNTERS.merge(uuid, 1, Integer::sum);
            }
            return;
        }

        double combinedVelocity =
                subLevel.latestLinearVelocity.length() + subLevel.latestAngularVelocity.length();

        if (combinedVelocity < velocityThreshold) {
            INACTIVE_TICKS.merge(uuid, 1, Integer::sum);
        } else {
            INACTIVE_TICKS.put(uuid, 0);
        }

        int newTicks = INACTIVE_TICKS.getOrDefault(uuid, 0);

        // The newTicks > currentTicks check keeps a reset to 0, where 0 % 50 is also 0, from
        // logging; otherwise it logs at 50, 100, 150 slow ticks.
        if (newTicks > currentTicks && newTicks % 50 == 0) {
            LOGGER.info(
                    "[SableOptimizer] subLevel '{}' vel={} m/s, inactiveTicks={}/{}",
                    subLevel.getName(),
                    String.format("%.4f", combinedVelocity),
                    newTicks,
                    inactivityThreshold);
        }

        // True only on the tick where the count first reaches the threshold, since later ticks
        // leave through the early branch above.
        if (currentTicks < inactivityThreshold && newTicks >= inactivityThreshold) {
            LOGGER.info(
                    "[SableOptimizer] subLevel '{}' is now INACTIVE after {} ticks",
                    subLevel.getName(),
                    newTicks);
        }

        SUBLEVEL_TICK_COUNTERS.merge(uuid, 1, Integer::sum);
    }


    private static int getSubLevelTickCounter(UUID uuid) {
        return SUBLEVEL_TICK_COUNTERS.getOrDefault(uuid, 0);
    }

    /**
     * Unlike the other gates, this one also throttles active sub-levels, using the active
     * interval.
     */
    public static boolean shouldRunHeatmap(UUID uuid) {
        if (!isConfigLoaded() || !SableOptimizerConfig.ENABLE_OPTIMIZATION.get()) return true;
        int interval = isInactive(uuid)
                ? SableOptimizerConfig.INACTIVE_HEATMAP_TICK_INTERVAL.get()
                : SableOptimizerConfig.ACTIVE_HEATMAP_TICK_INTERVAL.get();
        return (getSubLevelTickCounter(uuid) % interval) == 0;
    }


    public static boolean shouldRunLightEngine(UUID uuid) {
        if (!isConfigLoaded() || !SableOptimizerConfig.ENABLE_OPTIMIZATION.get()) return true;
        if (!SableOptimizerConfig.ENABLE_LIGHT_OPTIMIZATION.get()) return true;

        if (!isInactive(uuid)) return true;

        int interval = SableOptimizerConfig.INACTIVE_LIGHT_TICK_INTERVAL.get();
        return (getSubLevelTickCounter(uuid) % interval) == 0;
    }

    /**
     * Uses the substep passed in by the caller rather than the stored currentSubstep.
     */
    public static boolean shouldUpdatePose(UUID uuid, int substep) {
        if (!isConfigLoaded() || !SableOptimizerConfig.ENABLE_OPTIMIZATION.get()) return true;

        if (!isInactive(uuid)) return true;

        int interval = SableOptimizerConfig.INACTIVE_POSES_SUBSTEP_INTERVAL.get();
        return (substep % interval) == 0;
    }

    public static boolean shouldTickActors(UUID uuid) {
        if (!isConfigLoaded() || !SableOptimizerConfig.ENABLE_OPTIMIZATION.get()) return true;

        if (!isInactive(uuid)) return true;

        int interval = SableOptimizerConfig.INACTIVE_ACTOR_TICK_INTERVAL.get();
        return (getSubLevelTickCounter(uuid) % interval) == 0;
    }

    public static void setCurrentSubstep(int substep) {
        currentSubstep = substep;
    }

    /**
     * Reads the shared currentSubstep, so setCurrentSubstep must be called with the current
     * substep before this gate is checked.
     */
    public static boolean shouldRunSubstep(UUID uuid) {
        if (!isConfigLoaded() || !SableOptimizerConfig.ENABLE_OPTIMIZATION.get()) return true;

        if (!isInactive(uuid)) return true;

        int interval = SableOptimizerConfig.INACTIVE_POSES_SUBSTEP_INTERVAL.get();
        return (currentSubstep % interval) == 0;
    }

    public static boolean isInactive(UUID uuid) {
        if (!isConfigLoaded() || !SableOptimizerConfig.ENABLE_OPTIMIZATION.get()) return false;

        int ticks = INACTIVE_TICKS.getOrDefault(uuid, 0);
        return ticks >= SableOptimizerConfig.INACTIVITY_THRESHOLD_TICKS.get();
    }

    /**
     * Clears only the inactivity count; the tick counter keeps its phase.
     */
    public static void resetActivity(UUID uuid) {
        INACTIVE_TICKS.put(uuid, 0);
    }

    public static void unregister(UUID uuid) {
        INACTIVE_TICKS.remove(uuid);
        SUBLEVEL_TICK_COUNTERS.remove(uuid);
    }

    /**
     * Returns -1 for an untracked UUID, so callers can tell it apart from a tracked, moving
     * sub-level at 0.
     */
    public static int getInactiveTicks(UUID uuid) {
        return INACTIVE_TICKS.getOrDefault(uuid, -1);
    }

    public static int getThreshold() {
        return SableOptimizerConfig.INACTIVITY_THRESHOLD_TICKS.get();
    }
}
