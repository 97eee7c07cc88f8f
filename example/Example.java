/*
 * Runs as a Robolectric test that plays the host for the plug-in. start() serves a folder through
 * DriveServer, points the Drive client at it with the gdrive.url property, registers the account
 * on the device and creates the adapter with this class as its handler. handleMessage keeps a copy
 * of every message in got and answers the account and authorization requests with RESULT_OK; after
 * a -4 it asks for a new listing. await and settle idle the main looper so that queued messages
 * reach handleMessage. run() lists the drive once, then maps each script line (ls, cd, sort,
 * mkdir, ren, mren) to an adapter call and waits for a listing or a failure after each one.
 */
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seldatix.commander.adapters.CommanderAdapter;
import com.seldatix.commander.gdrive.GDriveAdapter;
import com.seldatix.commander.gdrive.gdrive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import drivestub.DriveServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, to try the plug-in: serves -Ddrive=DIR as a Drive and runs the commands of -Dscript=FILE.
 * It answers the account request with -Daccount and the authorization request as granted.
 */
@RunWith( RobolectricTestRunner.class )
public class Example implements Handler.Callback
{
    /**
     * Copies of every message in arrival order; await reads from index seen onward, while
     * GDriveTest reads the whole list.
     */
    public final List<Message> got = new ArrayList<>();
    public final String account = System.getProperty( "account", "user@example.com" );
    public DriveServer server;
    public CommanderAdapter adapter;
    /**
     * Index in got of the first message no await has looked at yet. It persists across calls, so a
     * message that one await skipped can never match a later await: a test must await codes in the
     * order they arrive.
     */
    private int seen;
    /**
     * Set only by run(), so the tests that reuse this host print nothing.
     */
    private boolean verbose;

    /** Serves dir, adds the account to the device and creates the adapter as the host does. */
    public CommanderAdapter start( File dir ) throws Exception {
        server = new DriveServer( dir );
        // getService reads this property when it builds the Drive client, so it must be set before
        // the first listing.
        System.setProperty( "gdrive.url", server.url() );
        Context ctx = RuntimeEnvironment.getApplication();
        // Without an account of type com.google on the device, GoogleAuthUtil.getToken throws a
        // SecurityException for the name.
        AccountManager.get( ctx ).addAccountExplicitly( new Account( account, "com.google" ), null, null );
        adapter = gdrive.createInstance( ctx );
        // Posting to the main looper with this as the callback means messages are handled only
        // when the test thread idles that looper.
        adapter.setHandler( new Handler( Looper.getMainLooper(), this ) );
        return adapter;
    }

    /** Runs the main looper until a message with one of the codes comes, and returns it. */
    public Message await( Integer... codes ) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds, then fails with the awaited codes in the
        // message.
        for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 10 ) ) {
            shadowOf( Looper.getMainLooper() ).idle();
            // Each message from seen onward is consumed whether or not it matches, so a
            // non-matching one is skipped for good.
            while( seen < got.size() ) {
                Message msg = got.get( seen++ );
                if( Arrays.asList( codes ).contains( msg.what ) ) return msg;
            }
        }
        throw new AssertionError( "no message " + Arrays.toString( codes ) );
    }
    /** Runs the main looper until no message has come for half a second (the thumbnails). */
    private void settle() throws InterruptedException {
        // Keeps idling while messages still arrive. For example, if got holds 5 messages before
        // the wait and 6 after it, the loop runs again, and it returns after the first half-second
        // that adds none.
        int n;
        do {
            n = got.size();
            Thread.sleep( 500 );
            shadowOf( Looper.getMainLooper() ).idle();
        } while( n != got.size() );
    }

    @Override
    public boolean handleMessage( Message msg ) {
        // The copy is needed because the Looper recycles msg after dispatch, which clears what and
        // obj.
        got.add( Message.obtain( msg ) );
        String text = msg.what == GDriveAdapter.REQUEST_ACCOUNT ? "account request: answered " + account
                    : msg.what == GDriveAdapter.REQUEST_AUTHORIZATION ? "authorization request: granted"
                    : msg.what == 653 ? "thumbnail changed" : msg.what == -2 ? "failed: " + msg.obj
                    : msg.what == -3 ? "listing done" : msg.what == -4 ? "done" : "started";
        if( verbose ) System.out.println( "[" + msg.what + "] " + text );
        // Acts as if the user picked the account. onActivityResult stores the name and then
        // repeats readSource.
        if( msg.what == GDriveAdapter.REQUEST_ACCOUNT )
            adapter.onActivityResult( msg.what, Activity.RESULT_OK, new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, account ) );
        else if( msg.what == GDriveAdapter.REQUEST_AUTHORIZATION )
            adapter.onActivityResult( msg.what, Activity.RESULT_OK, null );
        else if( msg.what == -4 )
            adapter.readSource( null );
        return true;
    }

    @Test
    public void run() throws Exception {
        verbose = true;
        // Requires -Ddrive; without it, new File(null) throws NullPointerException. The first
        // readSource passes through the account and authorization requests before any listing.
        start( new File( System.getProperty( "drive" ) ) ).readSource( null );
        await( -3, -2 );
        settle();
        for( String line : Files.readAllLines( new File( System.getProperty( "script" ) ).toPath() ) ) {
            // A blank line splits to a single empty string, which the next check skips.
            String[] a = line.trim().split( "\\s+" );
            if( a[ 0 ].isEmpty() ) continue;
            System.out.println( "> " + line.trim() );
            if( a[ 0 ].equals( "ls" ) ) {
                CommanderAdapter.Item[] items = adapter.getItems();
                // The adapter's toString is the current folder name.
                System.out.println( adapter );
                for( int i = 0; i < items.length; i++ )
                    System.out.printf( "%3d %-24s %10s %tF %<tR %s%n", i, items[ i ].name, items[ i ].dir ? "<DIR>" : items[ i ].size,
                                       items[ i ].date, items[ i ].isThumbNail() ? "[thumbnail]" : "" );
                // ls only reads the current items, so nothing is awaited.
                continue;
            }
            if( a[ 0 ].equals( "cd" ) )
                adapter.openItem( Integer.parseInt( a[ 1 ] ) );
            else if( a[ 0 ].equals( "sort" ) ) {
                List<String> o = Arrays.asList( a );
                // The key's index times 16 gives the SORT_ constant, e.g. "size" is 1 × 16 = 16,
                // which is SORT_SIZE. An unknown key gives -16.
                int mode = Arrays.asList( "name", "size", "date", "ext" ).indexOf( a[ 1 ] ) * 16;
                // Case is ignored unless the word "case" appears, and the order is ascending
                // unless "desc" appears. For example, "sort date desc" gives mode 32, case
                // ignored, descending. The sort takes effect only at the relisting on the next
                // line.
                adapter.setMode( mode, !o.contains( "case" ), !o.contains( "desc" ) );
                adapter.readSource( null );
            }
            else if( a[ 0 ].equals( "mkdir" ) )
                adapter.createFolder( line.trim().substring( 6 ) );
            else if( a[ 0 ].equals( "ren" ) )
                adapter.renameItem( Integer.parseInt( a[ 1 ] ), line.trim().split( "\\s+", 3 )[ 2 ] );
            else if( a[ 0 ].equals( "mren" ) ) {
                // mren PATTERN REPLACEMENT POS...: the positions start at the fourth word. For
                // example, "mren \.txt$ .md 1 2" gives {1, 2}.
                int[] positions = new int[ a.length - 3 ];
                for( int i = 3; i < a.length; i++ ) positions[ i - 3 ] = Integer.parseInt( a[ i ] );
                adapter.renameItems( positions, a[ 1 ], a[ 2 ] );
            }
            else {
                // Nothing was sent to the adapter, so there is nothing to await.
                System.out.println( "unknown command" );
                continue;
            }
            // Edits send -4 first, which handleMessage turns into a relisting, so waiting for -3
            // or -2 covers every command.
            await( -3, -2 );
            settle();
        }
        server.stop();
    }
}
