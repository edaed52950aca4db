package com.peltabex.android.marketing.internal.billboard;

public class BillboardManagerImpl {

    public static class BillboardDetachEvent {
        // SKELETON
    }
}
