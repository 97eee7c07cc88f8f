/*
 * Lets the host browse and edit a Drive folder. readSource starts a ListEngine, or first asks the
 * host for an account when none is stored. Edits run as engines, and every engine reports to a
 * private handler on the main looper. On -3 that handler sorts the engine's files, builds the
 * items (with ".." first when a parent folder is known) and starts a new Thumbnails thread; then
 * it passes a copy of every message to the host's handler. The account name lives in the "gdrive"
 * preferences, and the Drive client is built again when that name changes. onActivityResult stores
 * the picked account and repeats the last readSource.
 */
package com.seldatix.commander.gdrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.seldatix.commander.adapters.CommanderAdapter;
import com.seldatix.commander.adapters.Engine;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The adapter the host drives. The engines run through it and report to its own handler, which builds
 * the items after a listing and hands every message on to the host's handler.
 */
public class GDriveAdapter implements CommanderAdapter
{
    /** Codes of the messages whose obj is an Intent for the host to start for a result. */
    public static final int REQUEST_ACCOUNT = 1001, REQUEST_AUTHORIZATION = 1002;
    private static final String ACCOUNT = "account";

    Context ctx;
    private final SharedPreferences prefs;
    /**
     * Engine threads send their messages here, so items are built and messages are forwarded on
     * the main looper, one at a time.
     */
    private final Handler handler = new Handler( Looper.getMainLooper(), this::handleMessage );
    private Handler host;
    private GoogleAccountCredential credential;
    private Drive service;
    private String serviceAccount;
    /**
     * folderId starts at the Drive root. passBack remembers the last readSource argument, so the
     * listing repeated after an account or authorization request keeps it.
     */
    private String folderId = "root", folderName, parentFolderId, passBack;
    /**
     * These sort settings are read only when a -3 arrives, so a change shows from the next listing
     * on.
     */
    private int sortMode = SORT_NAME;
    private boolean caseIgnore = true, ascending = true;
    /**
     * Always the most recently started ListEngine, whose files the -3 handler reads.
     */
    private ListEngine reader;
    private Thumbnails thumbnails;
    /**
     * Counts the Thumbnails threads started so far; each new thread gets the new count.
     */
    private int thumbnailsNum;
    /**
     * Null until the first -3 has been handled; positions passed to openItem and the rename
     * methods index this array.
     */
    private Item[] items;

    public GDriveAdapter( Context ctx_ ) {
        ctx   = ctx_;
        prefs = ctx.getSharedPreferences( "gdrive", Context.MODE_PRIVATE );
    }

    /** The Drive client, built again when the stored account changes. */
    public Drive getService() {
        String account = prefs.getString( ACCOUNT, null );
        // Builds the client when there is none or the stored account differs from the one it was
        // built for; TextUtils.equals counts two nulls as equal.
        if( service == null || !TextUtils.equals( account, serviceAccount ) ) {
            credential = GoogleAccountCredential.usingOAuth2( ctx, Collections.singleton( DriveScopes.DRIVE ) )
                                                .setSelectedAccountName( account );
            service = new Drive.Builder( new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential )
                               .setRootUrl( System.getProperty( "gdrive.url", Drive.DEFAULT_ROOT_URL ) )
                               .setApplicationName( "gdrive" ).build();
            serviceAccount = account;
        }
        return service;
    }
    public String getFolderId() {
        return folderId;
    }
    public void setFolderName( String name ) {
        folderName = name;
    }
    public void setParentFolderId( String id ) {
        parentFolderId = id;
    }
    /** null forgets the account. */
    public void storeAccount( String name ) {
        prefs.edit().putString( ACCOUNT, name ).apply();
    }
    public void requestAccount() {
        // getService first, so that credential exists for the chooser intent.
        getService();
        // Sent through the private handler, so the host receives it forwarded on the main looper
        // like every other message.
        handler.obtainMessage( REQUEST_ACCOUNT, credential.newChooseAccountIntent() ).sendToTarget();
    }
    public void requestAuthorization( Intent intent ) {
        handler.obtainMessage( REQUEST_AUTHORIZATION, intent ).sendToTarget();
    }

    @Override
    public void setHandler( Handler h ) {
        host = h;
    }
    @Override
    public void setMode( int sort, boolean case_ignore, boolean ascending_ ) {
        sortMode   = sort;
        caseIgnore = case_ignore;
        ascending  = ascending_;
    }
    @Override
    public void readSource( String pass_back_on_done ) {
        passBack = pass_back_on_done;
        // With no stored account, nothing is listed now; onActivityResult lists once the host
        // answers.
        if( prefs.getString( ACCOUNT, null ) == null ) {
            requestAccount();
            return;
        }
        // A new engine for every call, and reader moves to it, so the -3 handler always reads the
        // newest listing.
        reader = new ListEngine( handler, this, pass_back_on_done );
        reader.start();
    }
    /** Also wakes the Thumbnails thread, since the host asks for the items when it shows them. */
    @Override
    public Item[] getItems() {
        // notifyAll needs this object's monitor; without the synchronized block it throws
        // IllegalMonitorStateException.
        synchronized( this ) {
            notifyAll();
        }
        return items;
    }
    @Override
    public void openItem( int position ) {
        // Position 0 means ".." only when a parent folder is known, matching how the -3 handler
        // builds the list. A file at the position changes nothing and lists nothing.
        if( position == 0 && parentFolderId != null )
            folderId = parentFolderId;
        else if( items[ position ].dir )
            folderId = ( (File)items[ position ].origin ).getId();
        else
            return;
        readSource( null );
    }
    @Override
    public void createFolder( String name ) {
        start( new MkDirEngine( this, name ) );
    }
    @Override
    public void renameItem( int position, String new_name ) {
        start( new RenEngine( this, (File)items[ position ].origin, new_name ) );
    }
    @Override
    public void renameItems( int[] positions, String pattern, String replace_to ) {
        // Takes the Drive Files from the current items before the engine starts, so a later
        // listing cannot change which files get renamed.
        File[] list = new File[ positions.length ];
        for( int i = 0; i < positions.length; i++ )
            list[ i ] = (File)items[ positions[ i ] ].origin;
        start( new MultRenEngine( this, list, pattern, replace_to ) );
    }
    @Override
    public void onActivityResult( int request, int result, Intent data ) {
        // A cancelled or failed result is dropped, with no relisting.
        if( result != Activity.RESULT_OK ) return;
        if( request == REQUEST_ACCOUNT )
            storeAccount( data.getStringExtra( AccountManager.KEY_ACCOUNT_NAME ) );
        else if( request != REQUEST_AUTHORIZATION )
            return;
        // Both an account answer and an authorization answer repeat the listing with the pass-back
        // saved by readSource.
        readSource( passBack );
    }
    @Override
    public String toString() {
        // Null until setFolderName has been called.
        return folderName;
    }

    private void start( Engine engine ) {
        engine.setHandler( handler );
        engine.start();
    }

    private boolean handleMessage( Message msg ) {
        if( msg.what == -3 ) {
            List<File> files = reader.getFiles();
            // No files from the engine gives an empty list; the ".." item may still be added.
            File[] sorted = files == null ? new File[ 0 ] : files.toArray( new File[ 0 ] );
            // Arrays.sort on objects is stable, so files that compare equal keep the server's
            // order.
            Arrays.sort( sorted, new GDriveFileComparator( sortMode, caseIgnore, ascending ) );
            // up reserves index 0 for "..", so the file at sorted index i ends up at i + up.
            int up = parentFolderId != null ? 1 : 0;
            Item[] list = new Item[ sorted.length + up ];
            if( up > 0 ) {
                list[ 0 ] = new Item();
                list[ 0 ].name = "..";
                list[ 0 ].dir  = true;
            }
            for( int i = 0; i < sorted.length; i++ ) {
                File f = sorted[ i ];
                Item item = list[ i + up ] = new Item();
                item.name   = f.getTitle();
                item.dir    = GDriveEngineBase.isFolder( f );
                // Files with no size (folders) count as 0; a missing date stays null.
                item.size   = f.getFileSize() == null ? 0 : f.getFileSize();
                item.date   = f.getModifiedDate() == null ? null : new Date( f.getModifiedDate().getValue() );
                item.origin = f;
            }
            items = list;
            // Interrupts the previous listing's Thumbnails thread before one is started for the
            // new items.
            if( thumbnails != null ) thumbnails.interrupt();
            thumbnails = new Thumbnails( this, handler, ++thumbnailsNum );
            thumbnails.start();
        }
        // Forwarded after items is set, so the host reading items on -3 sees the new listing. The
        // copy is needed because msg is recycled when this returns.
        if( host != null ) host.sendMessage( Message.obtain( msg ) );
        return true;
    }
}
