/*
 * Stand-in for Firebase's instance id result: the registration token that FCM issued.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
