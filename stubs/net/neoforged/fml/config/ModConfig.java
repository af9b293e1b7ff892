// Stand-in for FML's ModConfig: the config type used.
package net.neoforged.fml.config;

public final class ModConfig {

    private ModConfig() {}

    /** A SERVER config is loaded with each world, from world/serverconfig/. */
    public enum Type {
        SERVER
    }
}
