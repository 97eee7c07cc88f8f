// Stand-in for Google Play services' account picker (not served): Android's own chooser intent.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Returns AccountManager's chooser, unlike Play services, which opens its own picker activity.
 */
public final class AccountPicker
{
    public static Intent newChooseAccountIntent( Account selected, ArrayList<Account> allowable, String[] types,
            boolean always_prompt, String description, String token_type, String[] features, Bundle options ) {
        return AccountManager.newChooseAccountIntent( selected, allowable, types, always_prompt, description,
                token_type, features, options );
    }
}
