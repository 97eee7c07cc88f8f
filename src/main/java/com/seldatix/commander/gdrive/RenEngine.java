/*
 * Renames a single Drive file by sending a metadata object that holds only the new title. Reports
 * -4 on success, or -2 with the localized failure text plus the exception message.
 */
package com.seldatix.commander.gdrive;

import android.util.Log;

import com.seldatix.commander.utils.Utils;
import com.google.api.services.drive.model.File;

class RenEngine extends GDriveEngineBase 
{
    private File target;
    private String new_name;

    public RenEngine( GDriveAdapter adapter_, File target_, final String new_name_ ) {
        super( adapter_ );
        target   = target_;
        new_name = new_name_;
    }
    public void run() 
    {
        try {
            File file = new File();
            file.setTitle( new_name );
            // Only the id is requested back, since the reply is not used.
            adapter.getService().files().update( target.getId(), file ).setFields( "id" ).execute();
            sendProgress( null, -4 );
        } catch( Exception t ) {
            Log.e( TAG, new_name, t );
            sendProgress( ctx.getString( Utils.RR.failed.r() )+t.getLocalizedMessage(), -2 );
        }
    }
}
