/*
 * Stand-in for Firebase Auth: the result of a sign-in. Callers read the user from FirebaseAuth.
 */
package com.google.firebase.auth;

public class AuthResult {
}
