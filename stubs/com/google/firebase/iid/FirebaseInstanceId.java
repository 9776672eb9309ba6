/*
 * Stand-in for Firebase's instance id, which asks Google's servers for a registration token. Here
 * the token is made afresh at random and handed back in a completed Task of the real
 * play-services-tasks.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final SecureRandom random = new SecureRandom();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = Long.toHexString(random.nextLong()) + ":" + Long.toHexString(random.nextLong());
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
