// Stand-in for Firebase's FirebaseInstanceId, which needs Google Play services and Google's servers,
// neither of which can be had here. Only the members that MainActivity calls: its task completes at
// once with a push token made for this install.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task getInstanceId() {
        return new Task();
    }

    /** The result of the instance id task. */
    public String getToken() {
        return token;
    }

    public interface OnCompleteListener {
        void onComplete(Task task);
    }

    public class Task {
        public boolean isSuccessful() {
            return true;
        }

        public FirebaseInstanceId getResult() {
            return FirebaseInstanceId.this;
        }

        public Exception getException() {
            return null;
        }

        public Task addOnCompleteListener(OnCompleteListener listener) {
            listener.onComplete(this);
            return this;
        }
    }
}
