// Stand-in for Firebase Authentication's FirebaseAuth: signs in the account it is given (no password,
// no server) and, like the real one, keeps the signed-in user across app restarts: in the app's own
// SharedPreferences file "firebase_auth" (the app Context comes from ActivityThread.currentApplication(),
// as in the FirebaseStorage stand-in).
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences store() {
        try {
            return ((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null))
                    .getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application context", e);
        }
    }

    /** The signed-in user; its uid is derived from the email, so it is the same at every sign-in. */
    public FirebaseUser getCurrentUser() {
        String email = store().getString("email", null);
        if (email == null) {
            return null;
        }
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return new FirebaseUser(uid, email, store().getString("displayName", null));
    }

    public Task<AuthResult> signIn(String displayName, String email) {
        store().edit().putString("email", email).putString("displayName", displayName).commit();
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }

    public void signOut() {
        store().edit().clear().commit();
    }
}
