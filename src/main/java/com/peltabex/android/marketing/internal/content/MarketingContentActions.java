package com.peltabex.android.marketing.internal.content;

/**
 * Events posted on the bus for a marketing content.
 */
public class MarketingContentActions {

    /**
     * The content's billboard was detached.
     */
    public static class DetachEvent {
        public final String mId;

        public DetachEvent(String id) {
            mId = id;
        }
    }

    /**
     * The content is no longer wanted.
     */
    public static class DestroyEvent {
        public final String mId;

        public DestroyEvent(String id) {
            mId = id;
        }
    }
}
