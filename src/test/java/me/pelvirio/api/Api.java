package me.pelvirio.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.pelvirio.TestServer;
import paperstandin.StandInPlayer;

/** The plug-in's public API as another plug-in reaches it, and its futures awaited. */
final class Api {

    private Api() {
    }

    static ZenithAPI get() {
        TestServer.get();
        return ZenithAPI.getInstance();
    }

    static <T> T join(CompletableFuture<T> future) {
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("API future failed: " + e, e);
        }
    }

    /** Joins the player and waits until the plug-in has recorded them. */
    static StandInPlayer join(String name, String ip, String... nodes) {
        StandInPlayer player = TestServer.join(name, ip, nodes);
        UUID id = player.getUniqueId();
        TestServer.await(name + " recorded", () -> Boolean.TRUE.equals(join(get().getUserInfoAPI().exists(id))));
        return player;
    }
}
