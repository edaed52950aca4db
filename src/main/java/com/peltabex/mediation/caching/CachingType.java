package com.peltabex.mediation.caching;

/**
 * How a reported video was loaded: not at all, cached ahead from the priority list, or on demand.
 */
public enum CachingType {
    NO_CACHING, PRE_CACHING, ON_DEMAND
}
