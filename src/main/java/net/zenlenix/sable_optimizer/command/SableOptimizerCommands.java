/*
 * Adds a command under the mod id whose status subcommand reports each sub-level of the caller's
 * level. For each one it shows ActivityTracker's verdict and idle count, looked up by the
 * sub-level's UUID. status sends one feedback line per sub-level and returns how many it sent, so
 * an empty level gets a failure message and a result of 0.
 */
package net.zenlenix.sable_optimizer.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.zenlenix.sable_optimizer.Sable_optimizer;
import net.zenlenix.sable_optimizer.activity.ActivityTracker;

/**
 * /sable_optimizer status: one line per sub-level of the source's level, so an admin can see which
 * sub-levels ActivityTracker has slowed down and how close the others are.
 */
public final class SableOptimizerCommands {

    private SableOptimizerCommands() {}

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext) {
        // The root literal has no executes of its own, so the mod id alone, or followed by any
        // word but status, is rejected as incomplete or unknown.
        dispatcher.register(Commands.literal(Sable_optimizer.MODID)
                .then(Commands.literal("status").executes(SableOptimizerCommands::status)));
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int count = 0;
        for (ServerSubLevel subLevel :
                SubLevelContainer.getContainer(source.getLevel()).getAllSubLevels()) {
            UUID uuid = subLevel.getUniqueId();
            int ticks = ActivityTracker.getInactiveTicks(uuid);
            // -1 means no tick has reached the sub-level yet, unlike 0 idle ticks.
            String idle = ticks < 0
                    ? "not tracked yet"
                    : "idle " + ticks + "/" + ActivityTracker.getThreshold() + " ticks";
            // Example with a threshold of 20: a still sub-level after 20 ticks reads "ship:
            // INACTIVE, idle 20/20 ticks".
            String line = subLevel.getName() + ": "
                    + (ActivityTracker.isInactive(uuid) ? "INACTIVE" : "ACTIVE") + ", " + idle;
            source.sendSuccess(() -> Component.literal(line), false);
            count++;
        }
        // Checked after the loop so the failure goes out once, and only when nothing was listed.
        if (count == 0) {
            source.sendFailure(Component.literal("No sub-levels in this level"));
        }
        return count;
    }
}
