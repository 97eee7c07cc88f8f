// Stand-in for Google Play services' sign-in (not served): named by google-api-client-android's catch.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
    public GooglePlayServicesAvailabilityException( String msg, Intent intent ) { super( msg, intent ); }
}
