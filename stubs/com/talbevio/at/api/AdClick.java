/*
 * Stand-in for the maker's statistics API (com.talbevio.at.api), which is not served: only the
 * members the launcher calls, serialised by Jackson for StatisticService.
 */
package com.talbevio.at.api;

public class AdClick extends Event {
    public final ClickSource source;
    public final String packageName;

    public AdClick(ClientId clientId, ClickSource source, String packageName, long timestamp) {
        super(clientId, timestamp);
        this.source = source;
        this.packageName = packageName;
    }
}
