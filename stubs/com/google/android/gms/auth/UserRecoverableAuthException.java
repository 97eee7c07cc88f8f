// Stand-in for Google Play services' sign-in (not served): a failure the user can mend through the intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
    private final Intent intent;

    public UserRecoverableAuthException( String msg, Intent intent_ ) {
        super( msg );
        intent = intent_;
    }
    public Intent getIntent() { return intent; }
}
