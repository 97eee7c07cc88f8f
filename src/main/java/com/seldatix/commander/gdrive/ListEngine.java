/*
 * Background loader for the adapter's current folder. It fetches the folder's title, its full
 * child list and its first parent id and hands them to the adapter. It then reports to the handler
 * with -3 on success or -2 with a message on failure, passing pass_back_on_done along each time.
 * Authorization problems become account or authorization requests on the adapter.
 */
package com.seldatix.commander.gdrive;

import android.os.Handler;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.List;

class ListEngine extends GDriveEngineBase
{ 
    private List<File> files;
    private String pass_back_on_done; 

    ListEngine( Handler h, GDriveAdapter adapter_, String pass_back_on_done_ )
    {   
        super( adapter_ );
        setHandler( h );
        pass_back_on_done = pass_back_on_done_;
    }
    @Override
    public void run()
    {
        try {
            Log.i( TAG, "started" );
            sendProgress();
            threadStartedAt = System.currentTimeMillis();
            String folderId = adapter.getFolderId();
            File folder = service.files().get( folderId ).setFields( "title" ).execute();
            adapter.setFolderName( folder.getTitle() );

            files = getList( folderId, false );            
            String parent_id = null;
            // The root folder is not asked for parents; any failure here just leaves parent_id
            // null.
            if( !"root".equals( folderId ) ) try {
                List<ParentReference> parents = service.parents().list( folderId ).execute().getItems();
                parent_id = parents != null && parents.size() > 0 ? parents.get( 0 ).getId() : null;
            } catch( Exception e ) {}
            adapter.setParentFolderId( parent_id );
            
            if( noErrors() )
                sendProgress( null, -3, pass_back_on_done );
            else
                sendProgress( errMsg, -2, pass_back_on_done );
            return;
        }
        catch( SecurityException e ) {
            Log.e( TAG, "", e );
            // The stored account is cleared and a new one requested; control then falls through to
            // the FAIL report below.
            adapter.storeAccount( null );
            adapter.requestAccount();
        }
        catch( UserRecoverableAuthIOException e ) {
            // This catch must stay ahead of the IOException one, since
            // UserRecoverableAuthIOException is a subclass of IOException.
            Log.w( TAG, "not authorized yet?", e );
            adapter.requestAuthorization( e.getIntent() );
            return;
        } 
        catch( IOException e ) {
            sendProgress( e.getMessage(), -2, pass_back_on_done );
            return;
        } 
        catch( Exception e ) {
            e.printStackTrace();
        }
        sendProgress( "FAIL", -2, pass_back_on_done );
    }
    /**
     * Null until run has reached getList, and also null when that listing failed.
     */
    public List<File> getFiles() {
        return files;
    }
}
