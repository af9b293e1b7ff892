/*
 * Mod entry point that registers the server config, adds the mod's commands, and hooks the end of
 * each level tick so the activity tracker sees every sub-level once per tick. It also records, at
 * construction, whether two other mods are present and exposes those flags through static getters.
 */
package net.zenlenix.sable_optimizer;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.server.level.ServerLevel;
import net.zenlenix.sable_optimizer.activity.ActivityTracker;
import net.zenlenix.sable_optimizer.command.SableOptimizerCommands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

@Mod(Sable_optimizer.MODID)
public class Sable_optimizer {

    public static final String MODID = "sable_optimizer";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean aeronauticsLoaded = false;
    private static boolean createLoaded = false;

    public Sable_optimizer(IEventBus modEventBus, ModContainer modContainer) {
        // A server config is loaded with the world, so until then SPEC.isLoaded() is false and
        // ActivityTracker skips all tracking and lets every gated step run.
        modContainer.registerConfig(ModConfig.Type.SERVER, SableOptimizerConfig.SPEC);
        NeoForge.EVENT_BUS.addListener(Sable_optimizer::onCommandsRegister);
        // ActivityTracker only counts when it is ticked, so each server level's tick hands it every
        // sub-level of that level.
        NeoForge.EVENT_BUS.addListener(Sable_optimizer::onLevelTick);

        // Checked once during construction; the static flags keep these results for the rest of
        // the session and read false before this point.
        aeronauticsLoaded = ModList.get().isLoaded("create_aeronautics");
        createLoaded = ModList.get().isLoaded("create");

        LOGGER.info("Sable Optimizer loaded");

        if (createLoaded) {
            LOGGER.info("  Create optimizations: ACTIVE");
        }
        if (aeronauticsLoaded) {
            LOGGER.info("  Aeronautics optimizations: ACTIVE");
        }
    }

    private static void onCommandsRegister(RegisterCommandsEvent event) {
        SableOptimizerCommands.register(event.getDispatcher(), event.getBuildContext());
    }

    /**
     * The Post event fires after the level has ticked; the ServerLevel check skips client levels,
     * which have no server sub-level container here.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            SubLevelContainer.getContainer(level).getAllSubLevels()
                    .forEach(ActivityTracker::tickSubLevel);
        }
    }

    /**
     * Returns the value captured in the constructor, not a fresh check of the mod list.
     */
    public static boolean isAeronauticsLoaded() {
        return aeronauticsLoaded;
    }

    public static boolean isCreateLoaded() {
        return createLoaded;
    }
}
