package com.talbevio.airlauncher.analytics;

import com.talbevio.at.api.ClickSource;

/**
 * packageName and clickSource are read only for AD_CLICK, APP_INSTALL and APP_OPEN events.
 */
public class EventDetails {
    public EventCollector.EventType eventType;
    public String packageName;
    public ClickSource clickSource;

    @Override
    public String toString() {
        return eventType + "|" + packageName + "|" + clickSource;
    }
}
