// Stand-in for the commander app's adapter interface: only the members the plug-in and its host use.
package com.seldatix.commander.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.Date;

public interface CommanderAdapter
{
    int SORT_NAME = 0, SORT_SIZE = 16, SORT_DATE = 32, SORT_EXT = 48;

    class Item
    {
        public String  name;
        public boolean dir, no_thumb, thumb_pending, need_thumb;
        public long    size;
        public Date    date;
        public Object  origin;
        private Drawable thumbnail;

        public boolean isThumbNail() { return thumbnail != null; }
        public void setThumbNail( Drawable d ) { thumbnail = d; }
        public Drawable getThumbNail() { return thumbnail; }
    }

    void setHandler( Handler h );
    void setMode( int sort, boolean case_ignore, boolean ascending );
    void readSource( String pass_back_on_done );
    Item[] getItems();
    void openItem( int position );
    void createFolder( String name );
    void renameItem( int position, String new_name );
    void renameItems( int[] positions, String pattern, String replace_to );
    void onActivityResult( int request, int result, Intent data );
}
