/*
 * Robolectric tests that drive the adapter through an Example host, against a DriveServer over a
 * temporary folder. The folder holds docs/plan.txt, b.txt of 30 bytes, C.log of 5 bytes and a PNG
 * image z.png. Each test lists first, then calls the adapter and waits for message codes with
 * host.await; since await consumes messages, codes must be awaited in arrival order. names() reads
 * the current items, and codes() reads every code the host has recorded.
 */
import android.os.Message;

import com.seldatix.commander.adapters.CommanderAdapter;
import com.seldatix.commander.gdrive.GDriveAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs, driven as the host drives them, against the Drive stand-in. */
@RunWith( RobolectricTestRunner.class )
public class GDriveTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Used as a plain object; start() fills in its server and adapter fields.
     */
    private final Example host = new Example();
    private CommanderAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The root folder is named "drive", which the root listing's toString is expected to
        // return.
        File root = tmp.newFolder( "drive" );
        new File( root, "docs" ).mkdir();
        Files.write( new File( root, "docs/plan.txt" ).toPath(), new byte[ 3 ] );
        Files.write( new File( root, "b.txt" ).toPath(), new byte[ 30 ] );
        Files.write( new File( root, "C.log" ).toPath(), new byte[ 5 ] );
        // The .png name gives an image type, so the server gives this file a thumbnail link.
        Files.write( new File( root, "z.png" ).toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC" ) );
        adapter = host.start( root );
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for( CommanderAdapter.Item item : adapter.getItems() ) names.add( item.name );
        return names;
    }
    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for( Message msg : host.got ) codes.add( msg.what );
        return codes;
    }
    private void list() throws Exception {
        adapter.readSource( null );
        // The -3 must be one that arrives after the messages already consumed.
        host.await( -3 );
    }

    @Test
    public void startAsksForTheAccountThenAuthorizationThenLists() throws Exception {
        // With no account stored yet, this first listing passes through the account request and
        // then the authorization request.
        list();
        List<Integer> codes = codes();
        assertTrue( codes.indexOf( GDriveAdapter.REQUEST_ACCOUNT ) < codes.indexOf( GDriveAdapter.REQUEST_AUTHORIZATION ) );
        assertEquals( "drive", adapter.toString() );
        // The folder comes first, then the names ignoring case: b, C, z.
        assertEquals( Arrays.asList( "docs", "b.txt", "C.log", "z.png" ), names() );
        // A second listing must raise neither request again, since the account is stored and the
        // AccountManager keeps its token.
        list();
        assertEquals( 1, Collections.frequency( codes(), GDriveAdapter.REQUEST_ACCOUNT ) );
        assertEquals( 1, Collections.frequency( codes(), GDriveAdapter.REQUEST_AUTHORIZATION ) );
    }

    @Test
    public void accountGoneFromTheDeviceIsAskedForAgain() throws Exception {
        ( (GDriveAdapter)adapter ).storeAccount( "gone@example.com" );
        // An account not on the device makes the listing fail with "FAIL", then the account is
        // asked for again; the await returns the listing that follows the host's answer.
        list();
        assertEquals( "FAIL", host.got.get( codes().indexOf( -2 ) ).obj );
        assertTrue( codes().indexOf( GDriveAdapter.REQUEST_ACCOUNT ) >= 0 );
        assertEquals( 4, names().size() );
    }

    @Test
    public void listingReadsEveryPage() throws Exception {
        File big = tmp.newFolder( "big" );
        // 101 files are more than one page of 100, so the listing must follow the next-page token.
        for( int i = 0; i < 101; i++ ) new File( big, "f" + i ).createNewFile();
        host.server.stop();
        // Starts a second server on the new folder with a new adapter, so the client uses the new
        // URL.
        adapter = host.start( big );
        list();
        assertEquals( 101, names().size() );
    }

    @Test
    public void listingFailsWhenTheServerIsGone() throws Exception {
        list();
        host.server.stop();
        // With the server stopped, the listing fails, and the failure text is the connection
        // error.
        adapter.readSource( null );
        assertEquals( "Connection refused", host.await( -2 ).obj );
    }

    @Test
    public void goesIntoAFolderAndUp() throws Exception {
        list();
        // At the root no ".." is shown, so item 0 is the folder docs.
        adapter.openItem( 0 );
        host.await( -3 );
        assertEquals( "docs", adapter.toString() );
        assertEquals( Arrays.asList( "..", "plan.txt" ), names() );
        // Inside docs, item 0 is "..", which leads back to the root.
        adapter.openItem( 0 );
        host.await( -3 );
        assertEquals( "drive", adapter.toString() );
        assertEquals( "docs", names().get( 0 ) );
    }

    @Test
    public void sortAppliesFromTheNextListing() throws Exception {
        list();
        adapter.setMode( CommanderAdapter.SORT_SIZE, true, false );
        list();
        // Descending by size: the folder stays first, then z.png, b.txt (30 bytes) and C.log (5
        // bytes).
        assertEquals( Arrays.asList( "docs", "z.png", "b.txt", "C.log" ), names() );
        adapter.setMode( CommanderAdapter.SORT_NAME, false, true );
        list();
        // Case-sensitive ascending: "C.log" comes before "b.txt" because capitals sort before
        // lower case.
        assertEquals( Arrays.asList( "docs", "C.log", "b.txt", "z.png" ), names() );
    }

    @Test
    public void imageItemsGetThumbnails() throws Exception {
        list();
        // 653 is the code Example labels "thumbnail changed"; items 3 and 1 are z.png and b.txt.
        host.await( 653 );
        CommanderAdapter.Item[] items = adapter.getItems();
        assertTrue( items[ 3 ].isThumbNail() );
        assertTrue( items[ 1 ].no_thumb && !items[ 1 ].isThumbNail() );
    }

    @Test
    public void makesAFolder() throws Exception {
        list();
        adapter.createFolder( "New" );
        // A finished job sends -4, the host then relists, and the -3 comes after it.
        host.await( -4 );
        host.await( -3 );
        assertEquals( Arrays.asList( "docs", "New", "b.txt", "C.log", "z.png" ), names() );
        host.server.stop();
        adapter.createFolder( "X" );
        // With the server stopped, the job fails with this text.
        assertEquals( "Can't create the folder \"X\"", host.await( -2 ).obj );
    }

    @Test
    public void renamesAnItem() throws Exception {
        list();
        // Item 1 is b.txt; its new name d.txt sorts after C.log.
        adapter.renameItem( 1, "d.txt" );
        host.await( -4 );
        host.await( -3 );
        assertEquals( Arrays.asList( "docs", "C.log", "d.txt", "z.png" ), names() );
    }

    @Test
    public void renamesItemsByPattern() throws Exception {
        list();
        // Items 1 and 2 are b.txt and C.log; only b.txt matches the pattern.
        adapter.renameItems( new int[]{ 1, 2 }, "\\.txt$", ".md" );
        host.await( -4 );
        host.await( -3 );
        assertEquals( Arrays.asList( "docs", "b.md", "C.log", "z.png" ), names() );
        // "(" is not a valid pattern. Replacer compiles it before renaming anything, so the job
        // fails, and the relisting below shows the names unchanged.
        adapter.renameItems( new int[]{ 1, 2 }, "(", "x" );
        assertTrue( ( (String)host.await( -2 ).obj ).startsWith( "Failed: Unclosed group" ) );
        list();
        assertEquals( Arrays.asList( "docs", "b.md", "C.log", "z.png" ), names() );
    }
}
