package com.pelrelor.android.ipaclient.object;

/**
 * The two_factor_info of a login reply. Nothing reads it.
 */
public class TwoFactoryLogin {
}
