/*
 * Bulk-renames the files in list by applying pattern_str and replace_to through the shared
 * Replacer, with one Drive title update per changed name. Failures for single items are recorded
 * rather than thrown. run turns the last recorded failure into a -2 report and otherwise reports
 * -4.
 */
package com.seldatix.commander.gdrive;

import android.util.Log;

import com.seldatix.commander.utils.Utils;
import com.google.api.services.drive.model.File;

class MultRenEngine extends GDriveEngineBase
{
    private String  pattern_str; 
    private String  replace_to;
    private Exception error;

    public MultRenEngine( GDriveAdapter adapter_, final File[] list_,
                          String pattern_str_, String replace_to_ ) {
        super( adapter_, list_ );
        pattern_str = pattern_str_;
        replace_to  = replace_to_;
    }
    public void run()
    {     
        try {
            new Replacer().replace( pattern_str, replace_to );
            // The Replacer callbacks cannot throw here, so a stored rename failure is rethrown to
            // reach the common error report.
            if( error != null ) throw error;
            sendProgress( null, -4 );
            return;
        }
        catch( Exception e ) {
            Log.e( TAG, "Can't rename "+pattern_str+" to "+replace_to );
            sendProgress( ctx.getString( Utils.RR.failed.r() )+e.getLocalizedMessage(), -2 );
            return;
        }
    }
    /**
     * Maps the Replacer's indices onto positions and titles in list.
     */
    public class Replacer extends com.seldatix.commander.utils.Replacer
    {
        @Override
        protected int getNumberOfOriginalStrings() {
            return list.length;
        }
        @Override
        protected String getOriginalString( int idx ) {
            return list[ idx ].getTitle();
        }
        @Override
        protected void setReplacedString( int idx, String replaced ) {
            File item = list[ idx ];
            String title = item.getTitle();
            try {
                File meta = new File();
                meta.setTitle( replaced );
                adapter.getService().files().update( item.getId(), meta ).setFields( "id" ).execute();
            } catch( Exception e ) {
                Log.e( TAG, "Can't rename " + title + " to " + replaced );
                // Only the latest failure is kept, and catching the exception lets this call
                // return normally.
                error = e;
            }
       }
    }
}
