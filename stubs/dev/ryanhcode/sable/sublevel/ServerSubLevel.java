// Stand-in for Sable's ServerSubLevel: a physics-driven sub-level.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import org.joml.Vector3d;

public class ServerSubLevel {

    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final UUID uniqueId = UUID.randomUUID();
    private final String name;
    private boolean removed;

    public ServerSubLevel(String name) {
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Host side. */
    public void markRemoved() {
        removed = true;
    }
}
