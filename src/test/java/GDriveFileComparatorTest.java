/*
 * Unit tests of GDriveFileComparator, run through Arrays.sort on fixed Files. Folders must come
 * first in both directions and under any key; size, date and extension must each order the three
 * files differently; and titles must break ties under the case rule.
 */
import com.seldatix.commander.adapters.CommanderAdapter;
import com.seldatix.commander.gdrive.GDriveFileComparator;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class GDriveFileComparatorTest
{
    /**
     * The text/plain type keeps these files from counting as folders.
     */
    private static File file( String title, long size, long date ) {
        return new File().setTitle( title ).setMimeType( "text/plain" ).setFileSize( size ).setModifiedDate( new DateTime( date ) );
    }
    /**
     * The title "zdir" would sort last by name, so the folder-first rule is what puts it first.
     */
    private static final File DIR = new File().setTitle( "zdir" ).setMimeType( "application/vnd.google-apps.folder" );
    /**
     * Each key gives a different order. By size: B 10, C 20, A 30. By date: A 1000, C 2000, B
     * 3000. By extension: doc, pdf, txt, which is B, C, A.
     */
    private static final File A = file( "a.txt", 30, 1000 ), B = file( "B.doc", 10, 3000 ), C = file( "c.pdf", 20, 2000 );

    /**
     * Sorts the given array in place and returns a list view of it.
     */
    private static List<File> sorted( int type, boolean case_ignore, boolean ascending, File... files ) {
        Arrays.sort( files, new GDriveFileComparator( type, case_ignore, ascending ) );
        return Arrays.asList( files );
    }

    @Test
    public void foldersComeFirstInBothOrders() {
        assertEquals( Arrays.asList( DIR, A, B ), sorted( CommanderAdapter.SORT_NAME, true, true, B, DIR, A ) );
        // Descending reverses the files to B before A, ignoring case, but the folder stays first.
        assertEquals( Arrays.asList( DIR, B, A ), sorted( CommanderAdapter.SORT_NAME, true, false, A, B, DIR ) );
        File adir = new File().setTitle( "adir" ).setMimeType( DIR.getMimeType() );
        // Two folders without sizes fall back to their titles, so adir comes before zdir even
        // under SORT_SIZE.
        assertEquals( Arrays.asList( adir, DIR ), sorted( CommanderAdapter.SORT_SIZE, true, true, DIR, adir ) );
    }

    @Test
    public void eachKeyOrders() {
        assertEquals( Arrays.asList( B, C, A ), sorted( CommanderAdapter.SORT_SIZE, true, true, A, B, C ) );
        assertEquals( Arrays.asList( A, C, B ), sorted( CommanderAdapter.SORT_DATE, true, true, B, A, C ) );
        assertEquals( Arrays.asList( B, C, A ), sorted( CommanderAdapter.SORT_EXT, true, true, A, C, B ) );
    }

    @Test
    public void titleBreaksTiesUnderTheCaseRule() {
        File a = file( "a.txt", 10, 0 ), b = file( "B.txt", 10, 0 );
        // Equal sizes are ordered by title ignoring case, so "a.txt" comes before "B.txt".
        assertEquals( Arrays.asList( a, b ), sorted( CommanderAdapter.SORT_SIZE, true, true, b, a ) );
        // Equal extensions, case-sensitive: "B.txt" comes before "a.txt" because 'B' (66) sorts
        // below 'a' (97).
        assertEquals( Arrays.asList( b, a ), sorted( CommanderAdapter.SORT_EXT, false, true, a, b ) );
    }
}
