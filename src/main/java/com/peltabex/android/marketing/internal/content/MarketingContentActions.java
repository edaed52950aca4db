package com.peltabex.android.marketing.internal.content;

public class MarketingContentActions {

    public static class DetachEvent {
        public final String mId;

        public DetachEvent(String id) {
            mId = id; // SKELETON
        }
    }

    public static class DestroyEvent {
        public final String mId;

        public DestroyEvent(String id) {
            mId = id; // SKELETON
        }
    }
}
