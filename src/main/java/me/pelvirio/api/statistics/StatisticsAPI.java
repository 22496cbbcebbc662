/*
 * Container for three statistics facades: global, user and staff. Each is created lazily the first
 * time its getter is called, then cached in a field, so later calls return the same instance. All
 * three are built with the same plugin and api references this object received.
 */
package me.pelvirio.api.statistics;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.statistics.global.GlobalStatisticsAPI;
import me.pelvirio.api.statistics.staff.StaffStatisticsAPI;
import me.pelvirio.api.statistics.user.UserStatisticsAPI;

import org.jetbrains.annotations.NotNull;

public class StatisticsAPI {

    private final @NotNull ZenithMod plugin;
    private final @NotNull ZenithAPI api;

    /**
     * These start as null and are filled only by their getters, so they should be read through the
     * getters and not directly.
     */
    private GlobalStatisticsAPI globalStatisticsAPI;
    private UserStatisticsAPI userStatisticsAPI;
    private StaffStatisticsAPI staffStatisticsAPI;

    public StatisticsAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    public @NotNull GlobalStatisticsAPI getGlobalStatistics() {
        // The null check is the only guard. Once created, an instance is reused for the lifetime
        // of this StatisticsAPI.
        if (globalStatisticsAPI == null) {
            globalStatisticsAPI = new GlobalStatisticsAPI(plugin, api);
        }
        return globalStatisticsAPI;
    }

    public @NotNull UserStatisticsAPI getUserStatistics() {
        if (userStatisticsAPI == null) {
            userStatisticsAPI = new UserStatisticsAPI(plugin, api);
        }
        return userStatisticsAPI;
    }

    public @NotNull StaffStatisticsAPI getStaffStatistics() {
        if (staffStatisticsAPI == null) {
            staffStatisticsAPI = new StaffStatisticsAPI(plugin, api);
        }
        return staffStatisticsAPI;
    }
}
