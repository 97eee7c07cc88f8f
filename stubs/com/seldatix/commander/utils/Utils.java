// Stand-in for the commander app's Utils: only the members the plug-in calls.
package com.seldatix.commander.utils;

import com.seldatix.commander.R;

public final class Utils
{
    public enum RR {
        cant_md( R.string.cant_md ), failed( R.string.failed );
        private final int id;
        RR( int id_ ) { id = id_; }
        public int r() { return id; }
    }
    /** The part after the last dot, or "" when there is none. */
    public static String getFileExt( String name ) {
        int dot = name == null ? -1 : name.lastIndexOf( '.' );
        return dot < 0 ? "" : name.substring( dot + 1 );
    }
}
