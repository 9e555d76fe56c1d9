/*
 * Stand-in for Firebase Auth, a sign-in service: anonymous sign-in gives a new uid, kept in the file
 * uid in the folder named by the setting firebase.dir.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        try {
            File file = uidFile();
            return file.isFile() ? new FirebaseUser(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each call writes a fresh uid over the last one, while Firebase returns the anonymous user
     * already signed in.
     */
    public Task<AuthResult> signInAnonymously() {
        try {
            File file = uidFile();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(new AuthResult());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private static File uidFile() {
        return new File(System.getProperty("firebase.dir", System.getProperty("java.io.tmpdir") + "/firebase"), "uid");
    }
}
