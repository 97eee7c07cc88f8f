// Stand-in for Google Play services' sign-in (not served): the base of its sign-in failures.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException( String msg ) { super( msg ); }
}
