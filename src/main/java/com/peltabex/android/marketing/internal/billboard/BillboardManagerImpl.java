package com.peltabex.android.marketing.internal.billboard;

/**
 * Billboard management.
 */
public class BillboardManagerImpl {

    /**
     * Posted on the bus when a billboard has been detached from its views.
     */
    public static class BillboardDetachEvent {
    }
}
