/*
 * Value key that pairs an adapter id with an optional zone id, for use in hash maps. equals treats
 * two null zones as equal. hashCode adds 0 for a null zone, so 5:null and 5:0 both hash to 31 * 5
 * = 155 yet are not equal.
 */
package com.peltabex.mediation.ads;

/**
 * An ad adapter (provider) and zone, the key under which ads are kept and ranked.
 */
public class AdAdapterIdentifier {
    public final int adapterId;
    public final Integer zoneId;

    public AdAdapterIdentifier(int adapterId, Integer zoneId) {
        this.adapterId = adapterId;
        this.zoneId = zoneId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdAdapterIdentifier)) {
            return false;
        }
        AdAdapterIdentifier other = (AdAdapterIdentifier) o;
        return adapterId == other.adapterId && (zoneId == null ? other.zoneId == null : zoneId.equals(other.zoneId));
    }

    @Override
    public int hashCode() {
        return 31 * adapterId + (zoneId == null ? 0 : zoneId);
    }

    @Override
    public String toString() {
        return adapterId + ":" + zoneId;
    }
}
