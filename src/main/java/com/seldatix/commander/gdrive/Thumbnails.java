/*
 * Background thread that gives the adapter's image items thumbnails, downloading each from its
 * Drive thumbnail link and posting a handler message when one is set. It sweeps the item array
 * again and again, marking non-images as having no thumbnail. It stops once every item is marked
 * or has a thumbnail; otherwise it waits for a notify on the adapter before the next sweep.
 * Drawables are shared between instances through a static cache keyed by Drive file id.
 */
package com.seldatix.commander.gdrive;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.seldatix.commander.adapters.CommanderAdapter;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.File;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class Thumbnails extends Thread 
{
    private String TAG = "GDriveThumbnails";
    private CommanderAdapter.Item mList[]; 
    private com.google.api.services.drive.Drive service;
    private GDriveAdapter owner;
    private android.os.Handler h;
    private final static int NOTIFY_THUMBNAIL_CHANGED = 653;
    /**
     * SoftReference values let the garbage collector reclaim cached drawables under memory
     * pressure; all access to the map goes through a lock on it.
     */
    private static final Map<String, SoftReference<Drawable> > thumbnailCache = new HashMap<String, SoftReference<Drawable> >();

    public Thumbnails(GDriveAdapter owner_, android.os.Handler h_, int num ) {
        owner   = owner_;
        mList   = owner.getItems();
        service = owner.getService();
        h       = h_;
        // The thread name and the log tag both get the caller's number appended.
        setName( TAG += " " + num );
    }
    
    @Override
    public void run()
    {
        try {
            if( service == null ) return;
            if( mList == null ) return;
            setPriority( Thread.MIN_PRIORITY );
            // Failures are counted across all sweeps of this thread, not per sweep.
            int fails = 0; 
            do {
                // num counts items that need no more work in this sweep; pending items are not
                // counted, so they keep the loop going.
                int num = 0;
                for( int i = 0; i < mList.length; i++ ) {
                    CommanderAdapter.Item item = mList[ i ];
                    if( item == null ) continue;
                    synchronized( item ) {
                        if( item.no_thumb ) {
                            num++;
                            continue;
                        } 
                        if( item.isThumbNail() ) {
                            num++;
                            continue;
                        }
                        if( item.thumb_pending )
                            continue;
                        // Setting thumb_pending under the item's lock lets only one claimant go on
                        // to fetch the item.
                        item.thumb_pending = true;
                    }
                    final File origin = (File)item.origin;
                    if( origin != null && origin.getMimeType().startsWith( "image/" ) ) {
                        SoftReference<Drawable> sr;
                        synchronized( thumbnailCache ) {
                             sr = thumbnailCache.get( origin.getId() );
                        }
                        // A cache hit for the same file id is reused without a download.
                        if( sr != null )
                            item.setThumbNail( sr.get() );
                    	if( !item.isThumbNail() ) {
                            if( createThumbnail( item ) ) {
                                synchronized( thumbnailCache ) {
                                    thumbnailCache.put( origin.getId(), new SoftReference<Drawable>( item.getThumbNail() ) );
                                }
                            }
                            else {
                                Log.w( TAG, "Failed to create a thumbnail for " + item.name );
                                synchronized( item ) {
                                    item.need_thumb = true;
                                    item.setThumbNail( null );
                                }
                                // The post-increment compares the old count, so the thread gives
                                // up on the twelfth failure: at the eleventh, fails is 10 and 10 >
                                // 10 is false.
                                if( fails++ > 10 ) {
                                    Log.e( TAG, "Too many fails, give up" );
                                    return;
                                }
                            }
                        }
                        if( item.isThumbNail() ) {
                            h.obtainMessage( NOTIFY_THUMBNAIL_CHANGED ).sendToTarget();
                            // yield lets other threads run between downloads, since this one runs
                            // at minimum priority.
                            yield();
                        }
                    }
                    else {
                        synchronized( item ) {
                            item.no_thumb = true;
                            item.setThumbNail( null );
                            num++;
                        }
                    }
                }
                if( num >= mList.length ) 
                    break;
                synchronized( owner ) {
                    // The next sweep starts only after something calls notify on the adapter; an
                    // interrupt ends the thread silently through the InterruptedException catch.
                    owner.wait();
                }
            } while( true );
        } catch( InterruptedException e ) {
        } catch( Exception e ) {
            Log.e( TAG, "", e );
        }
    }
    
    /**
     * Downloads the thumbnail link's content, decodes it into a drawable and sets it on the item.
     * Returns false on a missing link, an empty response, undecodable data or any exception, and
     * disconnects any response it received.
     */
    private synchronized boolean createThumbnail( CommanderAdapter.Item item ) throws InterruptedException 
    {
        HttpResponse response = null;
        try {
            String thumbnailLink = ((File)item.origin).getThumbnailLink();
            if( thumbnailLink == null ) return false;
            GenericUrl url = new GenericUrl( thumbnailLink );
            response =
                    service.getRequestFactory()
                           .buildGetRequest( url )
                           .execute();
            if( response == null ) return false;
            final java.io.InputStream input_stream = response.getContent();
            if( input_stream == null ) return false;
            // wait(100) pauses for about 100 ms and releases this thread's monitor, which the
            // synchronized method holds; an interrupt during the pause is thrown on to run.
            wait( 100 );
            Drawable drw = Drawable.createFromStream( input_stream, item.name );
            if( drw == null ) {
                Log.e( TAG, "Can't create a drawable from stream for the file " + item.name );
                return false;
            }
            item.setThumbNail( drw );
            return true;
        } catch( Exception e ) {
            Log.e( TAG, e.getMessage(), e );
            return false;
        } finally {
            try { if( response != null ) response.disconnect(); } catch( java.io.IOException e ) {}
        }
    }
}
