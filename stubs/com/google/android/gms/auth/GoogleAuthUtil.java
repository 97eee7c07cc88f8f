// Stand-in for Google Play services' sign-in (not served). An account that is not on the device is a
// SecurityException; the first request for an account asks for consent through an intent, and grants the
// token that later requests get (kept by the device's AccountManager).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GoogleAuthUtil
{
    public static String getToken( Context ctx, String accountName, String scope ) throws GoogleAuthException {
        AccountManager am = AccountManager.get( ctx );
        for( Account account : am.getAccountsByType( "com.google" ) ) {
            if( !account.name.equals( accountName ) ) continue;
            String token = am.peekAuthToken( account, scope );
            if( token != null ) return token;
            // The token is stored at once as a random UUID, before any consent; the real getToken
            // gets its tokens from Google's servers.
            am.setAuthToken( account, scope, UUID.randomUUID().toString() );
            throw new UserRecoverableAuthException( "NeedPermission",
                    new Intent( "com.google.android.gms.auth.GRANT" ).putExtra( AccountManager.KEY_ACCOUNT_NAME, accountName ) );
        }
        throw new SecurityException( "No account " + accountName + " on the device" );
    }
}
