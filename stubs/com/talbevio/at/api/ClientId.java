/*
 * Stand-in for the maker's statistics API (com.talbevio.at.api), which is not served: only the
 * members the launcher calls, serialised by Jackson for StatisticService.
 */
package com.talbevio.at.api;

public class ClientId {
    public final String adId;
    public final String packageName;
    public final String locationCode;

    public ClientId(String adId, String packageName, String locationCode) {
        this.adId = adId;
        this.packageName = packageName;
        this.locationCode = locationCode;
    }

    @Override
    public String toString() {
        return adId + "|" + packageName + "|" + locationCode;
    }
}
