/*
 * Orders Drive files for listing: folders before files, then by extension, size or modification
 * date according to type, with the title breaking ties and ascending setting the direction.
 */
package com.seldatix.commander.gdrive;

import com.seldatix.commander.adapters.CommanderAdapter;
import com.seldatix.commander.utils.Utils;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.util.Comparator;

public class GDriveFileComparator implements Comparator<File>
{
    int type;
    boolean case_ignore;
    boolean ascending;
    
    public GDriveFileComparator( int _type, boolean _case_ignore, boolean _ascending )
    {
        type        = _type;
        case_ignore = _case_ignore;
        ascending   = _ascending;
    }
    public int compare( File f1, File f2 )
    {
        final boolean fld1 = GDriveEngineBase.isFolder( f1 ); 
        final boolean fld2 = GDriveEngineBase.isFolder( f2 );
        // This return comes before the ascending flip, so folders stay on top in both directions.
        if( fld1 != fld2 )
            return fld1 ? -1 : 1;
        int res = 0;
        switch( type ) {
        // Any other type leaves res at 0, so the title alone decides.
        case CommanderAdapter.SORT_EXT:
            res = case_ignore ? Utils.getFileExt( f1.getTitle() ).compareToIgnoreCase( Utils.getFileExt( f2.getTitle() ) ) :
                Utils.getFileExt( f1.getTitle() ).compareTo( Utils.getFileExt( f2.getTitle() ) );
            break;
        case CommanderAdapter.SORT_SIZE:
            Long l1 = f1.getFileSize();
            Long l2 = f2.getFileSize();
            // A file with a known size sorts after one without, and two missing sizes tie.
            // Example: sizes 10 and 25 give r = -15, so res = -1.
            if( l1 == null || l2 == null )
                res = l1 != null ? 1 : ( l2 != null ? -1 : 0 );
            else { 
                long r = l1-l2;
                // Taking the sign of the long difference keeps large differences from being cut
                // down to an int.
                res = r < 0 ? -1 : ( r > 0 ? 1 : 0 );
            }
            break;
        case CommanderAdapter.SORT_DATE:
            DateTime dt1 = f1.getModifiedDate();
            DateTime dt2 = f2.getModifiedDate();
            // Dates follow the same rule as sizes, comparing their millisecond values.
            if( dt1 == null || dt2 == null )
                res = dt1 != null ? 1 : ( dt2 != null ? -1 : 0 );
            else {
                long r = dt1.getValue()-dt2.getValue();
                res = r < 0 ? -1 : ( r > 0 ? 1 : 0 );
            }
            break;
        }
        if( res == 0 )
            res = case_ignore ? f1.getTitle().compareToIgnoreCase( f2.getTitle() )
                              : f1.getTitle().compareTo( f2.getTitle() );
        return ascending ? res: -res;
    }
}
