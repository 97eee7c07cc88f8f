// Stand-in for the Google Drive server (the v2 REST API) for the tests and the example: it serves a local
// folder as a Drive on 127.0.0.1, in memory; the folder on disk is not changed.
package drivestub;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer
{
    private static final String FILES = "/drive/v2/files", THUMBNAIL = "/thumbnail", FOLDER = "application/vnd.google-apps.folder";
    /**
     * Listings always come PAGE items at a time; the maxResults parameter of a request is ignored
     * here, while Drive's files.list honours it.
     */
    private static final int PAGE = 100;
    private final JsonFactory json = GsonFactory.getDefaultInstance();
    private final HttpServer server;
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, java.io.File> contents = new HashMap<>();
    private int lastId;

    /** Serves dir, with the id "root" for dir itself. */
    public DriveServer( java.io.File dir ) throws IOException {
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", this::handle );
        add( dir, "root", null );
        server.start();
    }
    /** The root URL to give the Drive client. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
    public void stop() {
        server.stop( 0 );
    }

    private void add( java.io.File f, String id, String parent ) {
        File meta = new File().setId( id ).setTitle( f.getName() ).setModifiedDate( new DateTime( f.lastModified() ) );
        if( parent != null ) meta.setParents( Collections.singletonList( new ParentReference().setId( parent ) ) );
        files.put( id, meta );
        if( f.isDirectory() ) {
            meta.setMimeType( FOLDER );
            for( java.io.File child : f.listFiles() ) add( child, "id" + ++lastId, id );
            return;
        }
        String mime = URLConnection.guessContentTypeFromName( f.getName() );
        meta.setMimeType( mime == null ? "application/octet-stream" : mime ).setFileSize( f.length() );
        contents.put( id, f );
        if( meta.getMimeType().startsWith( "image/" ) ) meta.setThumbnailLink( url() + "thumbnail/" + id );
    }

    private void handle( HttpExchange x ) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        boolean thumbnail = path.startsWith( THUMBNAIL );
        String[] seg = path.substring( thumbnail ? THUMBNAIL.length() : FILES.length() ).split( "/" );
        String id = seg.length > 1 ? seg[ 1 ] : null;
        File file = files.get( id );
        Object answer;
        if( id != null && file == null )
            answer = null;
        else if( thumbnail ) {
            // The thumbnail is the file's own bytes at full size, while Drive serves a scaled
            // image at a thumbnail link.
            reply( x, 200, file.getMimeType(), Files.readAllBytes( contents.get( id ).toPath() ) );
            return;
        }
        else if( id == null && "GET".equals( method ) )
            answer = children( new GenericUrl( "http://host" + x.getRequestURI() ) );
        else if( id == null ) {
            File meta = body( x );
            answer = meta.setId( "id" + ++lastId ).setModifiedDate( new DateTime( System.currentTimeMillis() ) );
            files.put( meta.getId(), meta );
        }
        else if( seg.length > 2 )
            answer = new ParentList().setItems( file.getParents() == null ? new ArrayList<>() : file.getParents() );
        else if( "PUT".equals( method ) )
            answer = file.setTitle( body( x ).getTitle() );
        else
            answer = file;
        if( answer == null ) {
            GenericJson error = new GenericJson().set( "code", 404 ).set( "message", "File not found: " + id );
            reply( x, 404, "application/json; charset=UTF-8", json.toByteArray( new GenericJson().set( "error", error ) ) );
        } else
            reply( x, 200, "application/json; charset=UTF-8", json.toByteArray( answer ) );
    }

    /** The File in the request; the Drive client gzips it. */
    private File body( HttpExchange x ) throws IOException {
        InputStream in = x.getRequestBody();
        if( "gzip".equals( x.getRequestHeaders().getFirst( "Content-Encoding" ) ) ) in = new GZIPInputStream( in );
        return json.fromInputStream( in, StandardCharsets.UTF_8, File.class );
    }

    /** The children of the folder that q names, PAGE at a time. */
    private FileList children( GenericUrl url ) {
        // Only the first "'ID' in parents" clause of q is used and every other clause is ignored,
        // unlike Drive, which applies the whole query.
        Matcher m = Pattern.compile( "'([^']*)' in parents" ).matcher( String.valueOf( url.getFirst( "q" ) ) );
        String parent = m.find() ? m.group( 1 ) : null;
        List<File> kids = new ArrayList<>();
        for( File f : files.values() )
            if( f.getParents() != null && f.getParents().get( 0 ).getId().equals( parent ) ) kids.add( f );
        Object token = url.getFirst( "pageToken" );
        int from = token == null ? 0 : Integer.parseInt( token.toString() ), to = Math.min( from + PAGE, kids.size() );
        FileList list = new FileList().setItems( kids.subList( from, to ) );
        return to < kids.size() ? list.setNextPageToken( String.valueOf( to ) ) : list;
    }

    private static void reply( HttpExchange x, int code, String type, byte[] body ) throws IOException {
        x.getResponseHeaders().set( "Content-Type", type );
        x.sendResponseHeaders( code, body.length );
        x.getResponseBody().write( body );
        x.close();
    }
}
