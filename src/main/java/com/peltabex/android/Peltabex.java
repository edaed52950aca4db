package com.peltabex.android;

import android.content.Context;

public final class Peltabex {

    public static PeltabexContext createContext(Context context) {
        return null; // SKELETON
    }
}
