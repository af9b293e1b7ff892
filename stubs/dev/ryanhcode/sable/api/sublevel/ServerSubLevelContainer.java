// Stand-in for Sable's ServerSubLevelContainer: one level's sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerSubLevelContainer extends SubLevelContainer {

    private final List<ServerSubLevel> subLevels = new CopyOnWriteArrayList<>();

    public Iterable<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }

    /** Host side. */
    public void add(ServerSubLevel subLevel) {
        subLevels.add(subLevel);
    }
}
