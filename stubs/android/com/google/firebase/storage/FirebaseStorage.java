// Stand-in for Cloud Storage for Firebase's FirebaseStorage: a bucket kept as files under the app's
// files dir. The app Context comes from ActivityThread.currentApplication() (a hidden API, hence
// reflection), as Firebase's own init provider would hand it over.
package com.google.firebase.storage;

import android.content.Context;

public class FirebaseStorage {

    private final Context context;

    private FirebaseStorage(Context context) {
        this.context = context;
    }

    public static FirebaseStorage getInstance() {
        try {
            return new FirebaseStorage((Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application context", e);
        }
    }

    public StorageReference getReference() {
        return new StorageReference(context, "");
    }
}
