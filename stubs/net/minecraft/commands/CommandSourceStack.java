// Stand-in for Minecraft's CommandSourceStack: a level and where feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {

    private final ServerLevel level;
    private final Consumer<String> feedback;

    public CommandSourceStack(ServerLevel level, Consumer<String> feedback) {
        this.level = level;
        this.feedback = feedback;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * allowLogging is ignored; Minecraft uses it to echo feedback to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        feedback.accept(message.getString());
    }
}
