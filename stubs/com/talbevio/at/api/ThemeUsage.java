/*
 * Stand-in for the maker's statistics API (com.talbevio.at.api), which is not served: only the
 * members the launcher calls, serialised by Jackson for StatisticService.
 */
package com.talbevio.at.api;

public class ThemeUsage extends Event {
    public ThemeUsage(ClientId clientId, long timestamp) {
        super(clientId, timestamp);
    }
}
