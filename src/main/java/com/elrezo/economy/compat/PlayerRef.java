package com.elrezo.economy.compat;

import java.util.UUID;

/** A player picked by a command argument: the id and the name, either of which may be missing. */
public record PlayerRef(UUID id, String name) {

    public String nameOrEmpty() {
        return name == null ? "" : name;
    }
}
