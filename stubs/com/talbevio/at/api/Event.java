/*
 * Stand-in for the maker's statistics API (com.talbevio.at.api), which is not served: only the
 * members the launcher calls, serialised by Jackson for StatisticService.
 */
package com.talbevio.at.api;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An event as uploaded: its "type" is the simple class name, its timestamp in seconds.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public abstract class Event {
    public final ClientId clientId;
    public final long timestamp;

    protected Event(ClientId clientId, long timestamp) {
        this.clientId = clientId;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "|" + clientId + "|" + timestamp;
    }
}
