/*
 * Stand-in for the maker's statistics API (com.talbevio.at.api), which is not served: only the
 * members the launcher calls, serialised by Jackson for StatisticService.
 */
package com.talbevio.at.api;

public class ApplicationInstallation extends Event {
    public final String packageName;
    public final ClickSource source;

    public ApplicationInstallation(ClientId clientId, String packageName, ClickSource source, long timestamp) {
        super(clientId, timestamp);
        this.packageName = packageName;
        this.source = source;
    }
}
