/*
 * Creates a folder with the given name inside the adapter's current folder, reporting -4 on
 * success or -2 with a localized error message.
 */
package com.seldatix.commander.gdrive;

import com.seldatix.commander.utils.Utils;

class MkDirEngine extends GDriveEngineBase 
{
    private String name;

    public MkDirEngine( GDriveAdapter adapter_, String name_ )
    {
        super( adapter_ );
        name = name_;
    }
    public void run() 
    {
        if( makeDir( adapter.getFolderId(), name ) != null )
            sendProgress( null, -4 );
        else
            sendProgress( ctx.getString( Utils.RR.cant_md.r(), name ), -2 );
    }
}
