/*
 * Stand-in for Firebase Storage, a server that can't be had here: its objects are the files in the
 * folder storage/ under the folder named by the setting firebase.dir.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.dir", System.getProperty("java.io.tmpdir") + "/firebase"), "storage"));
    }
}
