package com.peltabex.android.marketing.internal.billboard;

/**
 * A place (scope) where marketing content is shown, and the handler of its views.
 */
public class Billboard {

    /**
     * The views showing a billboard.
     */
    public interface Handler {
        void onDetach();
    }

    private final String mScope;
    private final Handler mHandler;

    public Billboard(String scope, Handler handler) {
        mScope = scope;
        mHandler = handler;
    }

    public String getScope() {
        return mScope;
    }

    public Handler getHandler() {
        return mHandler;
    }
}
