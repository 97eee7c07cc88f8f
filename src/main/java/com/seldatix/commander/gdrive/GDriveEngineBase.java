/*
 * Base for Google Drive background engines: it keeps the adapter, its context, the Drive service
 * read from the adapter at construction, and an optional array of selected files for engines that
 * act on several items. Subclasses call makeDir, exist and getList from their run methods. Each
 * helper logs a failure and returns null instead of throwing, so callers must check for null.
 * Folders are recognised only by the folder MIME type in FLD_MIME.
 */
package com.seldatix.commander.gdrive;

import android.content.Context;
import android.util.Log;

import com.seldatix.commander.adapters.Engine;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GDriveEngineBase extends Engine
{
    protected GDriveAdapter adapter;
    protected Context ctx;
    protected Drive service;
    protected File[] list;
    protected static final String FLD_MIME = "application/vnd.google-apps.folder";

    protected GDriveEngineBase( GDriveAdapter adapter_ ) {
        this( adapter_, null );
    }

    protected GDriveEngineBase( GDriveAdapter adapter_, File list_[] ) {
        adapter = adapter_;
        ctx     = adapter.ctx;
        list    = list_;
        service = adapter.getService();
    }
    /**
     * Creates a folder titled name under parentId and returns the server's reply with only the id
     * field filled; any failure is logged with the name and yields null.
     */
    protected final File makeDir( String parentId, String name ) {
        try {
            File meta = new File();
            meta.setTitle( name );
            meta.setMimeType( FLD_MIME );
            meta.setParents( Arrays.asList( new ParentReference().setId( parentId ) ) );
            return service.files().insert( meta ).setFields( "id" ).execute();
        } catch( Exception t ) {
            Log.e( TAG, name, t );
        }
        return null;
   }
   /**
    * Looks for a child of parent titled name, optionally only a folder, and returns the first
    * match with id, title and MIME type; returns null for a null name, when nothing matches, or
    * when the request fails.
    */
   protected final File exist( String parent, String name, boolean must_be_dir ) {
        try {
            if( name == null ) return null;
            // quotes and backslashes must be escaped inside a query string literal
            String esc_name = name.replace( "\\", "\\\\" ).replace( "'", "\\'" );
            Drive.Files.List request = service.files().list().setQ( "'" + parent + "' in parents and title='" + esc_name + "'" ).setFields( "items(id,title,mimeType)" );
            FileList files = request.execute();
            List<File> items = files.getItems();
            if( items != null ) for( File file : items ) {
                // Each returned item is checked again with exact String.equals before it is
                // accepted.
                if( name.equals( file.getTitle() ) ) {
                    if( !must_be_dir || isFolder( file ) ) return file;
                }
            }
        } catch( Exception t ) {
            Log.e( TAG, name, t );
        }
        return null;
   }

   /**
    * Collects every non-trashed child of parent from all drives, page by page. compact asks only
    * for id, title, MIME type and size; otherwise dates, description and links are fetched too.
    * Returns null only when building the request fails.
    */
   protected final List<File> getList( String parent, boolean compact ) {
        Drive.Files.List request;
        try {
            request = service.files().list().setQ( "'"+parent+"' in parents and trashed=false" );
            request.setCorpora( "allDrives" ).setIncludeItemsFromAllDrives( true ).setSupportsAllDrives( true );
            if( compact )
                request.setFields( "items(id,title,mimeType,fileSize)" );
            else
                request.setFields( "items(id,title,modifiedDate,fileSize,description,mimeType,downloadUrl,exportLinks,thumbnailLink)" );
            
            List<File> files_list = new ArrayList<File>();
            do {
                try {
                    FileList page = request.execute();
                    files_list.addAll( page.getItems() );
                    request.setPageToken( page.getNextPageToken() );
                } catch ( IOException e ) {
                    // A failed page reports through error() and clears the token, so the loop ends
                    // and the items gathered so far are returned.
                    error( "An error occurred: " + e );
                    request.setPageToken( null );
                }
            } while ( request.getPageToken() != null && request.getPageToken().length() > 0 );
            return files_list;
        } catch( Exception t ) {
            Log.e( TAG, parent, t );
        }
        return null;
    }
    @Override
    public void finalize() {
    }
    /**
     * A null MIME type gives false, because equals is called on the constant.
     */
    public final static boolean isFolder( File file ) {
        return FLD_MIME.equals( file.getMimeType() );
    }
}
