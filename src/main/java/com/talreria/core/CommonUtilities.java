package com.talreria.core;

import android.content.Context;

public final class CommonUtilities {

    public static void displayMessage(Context context, String message) {
        // SKELETON
    }
}
