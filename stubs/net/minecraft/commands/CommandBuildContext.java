// Stand-in for Minecraft's CommandBuildContext: literal commands need nothing of it.
package net.minecraft.commands;

public final class CommandBuildContext {}
