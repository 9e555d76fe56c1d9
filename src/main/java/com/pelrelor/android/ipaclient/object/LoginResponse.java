/*
 * Adds login-specific fields to Response: the logged-in user, a two-factor flag and the two-factor
 * details. toString prints the user along with the status and message inherited from Response, and
 * it leaves out both two-factor fields.
 */
package com.pelrelor.android.ipaclient.object;

public class LoginResponse extends Response {

    private User logged_in_user;
    /**
     * Boxed Boolean, so it is null when never set and callers must check for that before unboxing.
     */
    private Boolean two_factor_required;
    private TwoFactoryLogin two_factor_info;

    public User getLogged_in_user() {
        return logged_in_user;
    }

    public void setLogged_in_user(User logged_in_user) {
        this.logged_in_user = logged_in_user;
    }

    @Override
    public String toString() {
        return "LoginResponse [logged_in_user=" + logged_in_user
                + ", status=" + status + ", message=" + message + "]";
    }

    public Boolean getTwo_factor_required() {
        return two_factor_required;
    }

    public void setTwo_factor_required(Boolean two_factor_required) {
        this.two_factor_required = two_factor_required;
    }

    public TwoFactoryLogin getTwo_factor_info() {
        return two_factor_info;
    }

    public void setTwo_factor_info(TwoFactoryLogin two_factor_info) {
        this.two_factor_info = two_factor_info;
    }


}
