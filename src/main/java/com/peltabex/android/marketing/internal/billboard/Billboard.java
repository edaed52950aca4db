package com.peltabex.android.marketing.internal.billboard;

public class Billboard {

    public interface Handler {
        void onDetach();
    }

    public String getScope() {
        return null; // SKELETON
    }

    public Handler getHandler() {
        return null; // SKELETON
    }
}
