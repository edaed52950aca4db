/* Stand-in for Firebase's FirebaseInstanceId (a token needs Google Play services and a configured
 * Firebase app, neither of which is here): makes one random token and hands it out. Called members only. */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final char[] TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private static FirebaseInstanceId sInstance;

    private final String mToken;

    private FirebaseInstanceId() {
        // Shaped like an FCM token: "<instance id>:<registration>".
        mToken = random(11) + ":" + random(140);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }

    private static String random(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]);
        }
        return sb.toString();
    }
}
