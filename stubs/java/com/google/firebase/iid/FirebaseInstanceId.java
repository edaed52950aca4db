/* Stand-in for Firebase's FirebaseInstanceId (a token needs Google Play services, not here); called members only. */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    public static FirebaseInstanceId getInstance() {
        return null; // SKELETON
    }

    public String getToken() {
        return null; // SKELETON
    }
}
