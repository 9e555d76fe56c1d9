/*
 * Stand-in for Firebase Storage: the place of one object, a file in the storage folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    public Task<Uri> getDownloadUrl() {
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(notFound());
    }

    public Task<StorageMetadata> getMetadata() {
        return file.isFile() ? Tasks.forResult(new StorageMetadata()) : Tasks.forException(notFound());
    }

    /**
     * Firebase fails with a StorageException coded as object not found; this gives a
     * FileNotFoundException instead.
     */
    private FileNotFoundException notFound() {
        return new FileNotFoundException("Object does not exist at location: " + file.getName());
    }
}
