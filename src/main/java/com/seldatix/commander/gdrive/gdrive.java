/*
 * Factory entry point that builds a GDriveAdapter for the given context and returns it as a
 * CommanderAdapter.
 */
package com.seldatix.commander.gdrive;

import android.content.Context;

import com.seldatix.commander.adapters.CommanderAdapter;

public class gdrive 
{
    public static final CommanderAdapter createInstance( Context ctx_ ) {
        return new GDriveAdapter( ctx_ );
    }
}
