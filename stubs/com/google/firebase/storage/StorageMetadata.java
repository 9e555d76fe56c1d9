/*
 * Stand-in for Firebase Storage: an object's metadata. No caller reads any of it.
 */
package com.google.firebase.storage;

public class StorageMetadata {
}
