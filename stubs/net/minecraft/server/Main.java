// Stand-in for a NeoForge dedicated server with Sable: one level with the sub-levels NAME=SPEED
// (m/s), ticked 20 times a second, running the commands typed on standard input.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.zenlenix.sable_optimizer.Sable_optimizer;

public final class Main {

    public static void main(String[] args) throws Exception {
        ModContainer container = new ModContainer();
        new Sable_optimizer(BusBuilder.builder().build(), container);

        ServerLevel level = new ServerLevel();
        for (String arg : args) {
            String[] nameAndSpeed = arg.split("=", 2);
            ServerSubLevel subLevel = new ServerSubLevel(nameAndSpeed[0]);
            subLevel.latestLinearVelocity.x = Double.parseDouble(nameAndSpeed[1]);
            SubLevelContainer.getContainer(level).add(subLevel);
        }
        container.getConfig(ModConfig.Type.SERVER)
                .load(Path.of("world/serverconfig", Sable_optimizer.MODID + "-server.toml"));

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
        CommandSourceStack console = new CommandSourceStack(level, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

        while (true) {
            while (input.ready()) {
                String line = input.readLine().strip().replaceFirst("^/", "");
                if (line.equals("stop")) return;
                try {
                    if (!line.isEmpty()) dispatcher.execute(line, console);
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            }
            // Only Post is posted; NeoForge also posts LevelTickEvent.Pre before each level ticks.
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            // A flat 50 ms sleep follows each tick, so ticks run slower than 20 per second, unlike
            // the server's scheduled loop.
            Thread.sleep(50);
        }
    }
}
