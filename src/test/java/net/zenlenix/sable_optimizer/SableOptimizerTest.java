/*
 * Drives the mod end to end: the mod is built once, and its server config is loaded from a temp
 * file in each test. Commands are registered by posting RegisterCommandsEvent on the static game
 * bus, and ticks are simulated by posting LevelTickEvent.Post for one level. Sub-levels are added
 * with a chosen x speed: speed 0 lets one go idle, while speed 1 keeps it active. ActivityTracker
 * state and the config spec are static and shared, so every test that ticks loads the config
 * first.
 */
package net.zenlenix.sable_optimizer;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.zenlenix.sable_optimizer.activity.ActivityTracker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SableOptimizerTest {

    /** Constructed once: NeoForge.EVENT_BUS is static, so a second mod would listen twice. */
    private static final ModContainer CONTAINER = new ModContainer();

    @TempDir
    Path dir;
    private final ServerLevel level = new ServerLevel();
    /**
     * Field initializers run per test instance, so each test gets a new level holding ship (speed
     * 0) and plane (speed 1) with fresh random UUIDs.
     */
    private final ServerSubLevel ship = add("ship", 0);
    private final ServerSubLevel plane = add("plane", 1);

    @BeforeAll
    static void start() {
        // Set before the mod is built so that ModList reports create as loaded and aeronautics as
        // absent.
        System.setProperty("mods", "create");
        new Sable_optimizer(BusBuilder.builder().build(), CONTAINER);
    }

    @Test
    void startRegistersServerConfigAndReadsInstalledMods() {
        assertSame(SableOptimizerConfig.SPEC, CONTAINER.getConfig(ModConfig.Type.SERVER));
        assertTrue(Sable_optimizer.isCreateLoaded());
        assertFalse(Sable_optimizer.isAeronauticsLoaded());
    }

    @Test
    void configLoadsFileAndFallsBackOutOfRange() throws Exception {
        // 0 lies outside the accepted range, so the interval falls back to its default of 4, while
        // the threshold line sets 20.
        load("activeHeatmapTickInterval = 0");
        assertEquals(20, SableOptimizerConfig.INACTIVITY_THRESHOLD_TICKS.get());
        assertEquals(4, SableOptimizerConfig.ACTIVE_HEATMAP_TICK_INTERVAL.get());
    }

    @Test
    void statusCommandAnswersForEverySubLevel() throws Exception {
        load();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
        List<String> feedback = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(level, feedback::add);
        // After 20 still ticks, ship reaches the threshold at 20/20 while plane keeps resetting to
        // 0.
        tick(20);
        // raft joins after the ticks, so no tick has tracked it yet and it reads -1, shown as "not
        // tracked yet".
        add("raft", 0);
        dispatcher.execute("sable_optimizer status", source);
        // A new level has an empty container, which gives the failure line and a result of 0.
        ServerLevel empty = new ServerLevel();
        dispatcher.execute("sable_optimizer status", new CommandSourceStack(empty, feedback::add));
        assertEquals(List.of("ship: INACTIVE, idle 20/20 ticks", "plane: ACTIVE, idle 0/20 ticks",
                "raft: ACTIVE, not tracked yet", "No sub-levels in this level"), feedback);
        assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("sable_optimizer x", source));
    }

    @Test
    void tickingTurnsStillSubLevelsInactiveWakesAndForgets() throws Exception {
        load();
        UUID id = ship.getUniqueId();
        // 19 idle ticks is one short of the threshold of 20; the 20th tick flips ship to inactive.
        tick(19);
        assertFalse(ActivityTracker.isInactive(id));
        tick(1);
        assertTrue(ActivityTracker.isInactive(id));
        assertEquals(0, ActivityTracker.getInactiveTicks(plane.getUniqueId()));

        // An angular speed of 1 about y counts as motion: one tick with it resets the idle count
        // to 0 and wakes ship.
        ship.latestAngularVelocity.set(0, 1, 0);
        tick(1);
        assertEquals(0, ActivityTracker.getInactiveTicks(id));
        assertFalse(ActivityTracker.isInactive(id));

        // One tick after removal, the tracker drops the entry, so ship reads -1 like a sub-level
        // it never saw.
        ship.markRemoved();
        tick(1);
        assertEquals(-1, ActivityTracker.getInactiveTicks(id));
    }

    @Test
    void resetActivityKeepsPhase() throws Exception {
        load();
        UUID id = ship.getUniqueId();
        tick(21);
        ActivityTracker.resetActivity(id);
        assertEquals(0, ActivityTracker.getInactiveTicks(id));
        assertFalse(ActivityTracker.shouldRunHeatmap(id)); // phase 21 kept: 21 % 4 != 0
    }

    @Test
    void gatesThrottleOnlyInactiveSubLevelsWhileEnabled() throws Exception {
        load();
        tick(20);
        // Over 20 ticks, inactive ship passes heatmap 2, light 5, actors 5, pose 4 and substeps 4
        // times. Active plane passes every gate each tick except heatmap, which runs once per
        // 4-tick interval, 5 of 20.
        assertArrayEquals(new int[] {2, 5, 5, 4, 4}, gateRuns(ship.getUniqueId()));
        assertArrayEquals(new int[] {5, 20, 20, 20, 20}, gateRuns(plane.getUniqueId()));

        // With light optimization off, only ship's light gate opens every tick; its other gates
        // keep their throttled counts.
        load("enableLightOptimization = false");
        assertArrayEquals(new int[] {2, 20, 5, 4, 4}, gateRuns(ship.getUniqueId()));

        // With the master switch off, ticks stop tracking new sub-levels (raft stays at -1) and
        // every gate opens on all 20 ticks, even for the inactive ship.
        load("enableOptimization = false");
        ServerSubLevel raft = add("raft", 0);
        tick(20);
        assertEquals(-1, ActivityTracker.getInactiveTicks(raft.getUniqueId()));
        assertArrayEquals(new int[] {20, 20, 20, 20, 20}, gateRuns(ship.getUniqueId()));

        // Unloading acts like the world closing: reading the config now throws, yet the gates
        // still open every tick without throwing.
        SableOptimizerConfig.SPEC.unload();
        assertThrows(IllegalStateException.class, SableOptimizerConfig.ENABLE_OPTIMIZATION::get);
        assertArrayEquals(new int[] {20, 20, 20, 20, 20}, gateRuns(ship.getUniqueId()));
    }

    /**
     * Puts a named sub-level with the given x speed into this test's level container; calls made
     * from a test body add to the same container.
     */
    private ServerSubLevel add(String name, double speed) {
        ServerSubLevel subLevel = new ServerSubLevel(name);
        subLevel.latestLinearVelocity.x = speed;
        SubLevelContainer.getContainer(level).add(subLevel);
        return subLevel;
    }

    /** Loads the registered config from a file with a threshold of 20 and these lines. */
    private void load(String... lines) throws Exception {
        Path file = dir.resolve("server.toml");
        // The threshold line always comes first, and every key the file does not name goes back to
        // its default on each load. So load("enableOptimization = false") also restores light
        // optimization.
        Files.writeString(file, "inactivityThresholdTicks = 20\n" + String.join("\n", lines));
        CONTAINER.getConfig(ModConfig.Type.SERVER).load(file);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }

    /** Passes of the heatmap, light, actor, pose and substep gates in 20 ticks (substep = tick). */
    private int[] gateRuns(UUID id) {
        int[] runs = new int[5];
        for (int i = 0; i < 20; i++) {
            // The substep number is set to the tick index, so substep i is asked about during tick
            // i.
            ActivityTracker.setCurrentSubstep(i);
            boolean[] open = {
                ActivityTracker.shouldRunHeatmap(id), ActivityTracker.shouldRunLightEngine(id),
                ActivityTracker.shouldTickActors(id), ActivityTracker.shouldUpdatePose(id, i),
                ActivityTracker.shouldRunSubstep(id)
            };
            for (int gate = 0; gate < 5; gate++) {
                if (open[gate]) runs[gate]++;
            }
            // Ticking after the gates are asked makes each of the 20 checks fall on a new phase.
            tick(1);
        }
        return runs;
    }
}
