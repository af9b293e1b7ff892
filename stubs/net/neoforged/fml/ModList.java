// Stand-in for FML's ModList: this mod plus the ids in the system property "mods".
package net.neoforged.fml;

import java.util.Arrays;

public final class ModList {

    public static ModList get() {
        return new ModList();
    }

    public boolean isLoaded(String modId) {
        return modId.equals("sable_optimizer")
                || Arrays.asList(System.getProperty("mods", "").split(",")).contains(modId);
    }
}
