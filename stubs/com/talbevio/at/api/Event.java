/*
 * Stand-in for the maker's statistics API (com.talbevio.at.api), which is not served: only the
 * members the launcher calls, serialised by Jackson for StatisticService.
 */
package com.talbevio.at.api;

/**
 * An event as uploaded: its type is the simple class name, its timestamp in seconds.
 */
public abstract class Event {
    public final String type = getClass().getSimpleName();
    public final ClientId clientId;
    public final long timestamp;

    protected Event(ClientId clientId, long timestamp) {
        this.clientId = clientId;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return type + "|" + clientId + "|" + timestamp;
    }
}
