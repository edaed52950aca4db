package com.talreria.core;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    /**
     * Action of the broadcast carrying a push status text.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.talreria.core.DISPLAY_MESSAGE";

    /**
     * Extra holding the status text.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Broadcasts a push status text to whatever screen listens for it.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
