/* Stand-in for authlib's game profile: a player's id and name (both accessor generations). */
package com.mojang.authlib;

import java.util.UUID;

public final class GameProfile {

    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID id() {
        return id;
    }

}
