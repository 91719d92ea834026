/*
 * Shared HTTP helpers for a binary request and response protocol, configured from MIDlet
 * properties. init must run first to set the MIDlet and the language. A caller then opens a
 * connection, gets a POST stream that already carries the identity header, and writes its payload.
 * It reads the reply through openResponseStream and releases everything with closeAll.
 */
package ixtetec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class ServerLink {
    public static MIDlet midlet;
    public static String language = "";

    public static void init( MIDlet midlet ) {
        ServerLink.midlet = midlet;
        // A missing property becomes an empty language rather than null, because it is later
        // written with writeUTF.
        language = ServerLink.midlet.getAppProperty( "UNITYLANGUAGE" );
        if ( language != null ) {
            language = language.trim();
        } else {
            language = "";
        }

    }

    public static void init( MIDlet midlet, String language ) {
        ServerLink.midlet = midlet;
        ServerLink.language = language;
    }

    public static HttpConnection openConnection() throws IOException {
        return (HttpConnection)Connector.open( midlet.getAppProperty( "UNITYENTRYPOINT" ).trim() );
    }

    public static DataOutputStream openRequestStream( HttpConnection conn, int type ) throws IOException {
        // The method and request headers are set before openOutputStream, because HttpConnection
        // accepts them only in its setup state.
        conn.setRequestMethod( "POST" );

        String contentType;
        if ( ( contentType = midlet.getAppProperty( "UNITYCONTENTTYPE" ) ) == null ) {
            contentType = "*/*";
        } else {
            contentType = contentType.trim();
            if ( "NONE".equals( contentType ) ) {
                contentType = null;
            }
        }

        if ( contentType != null ) {
            conn.setRequestProperty( "content-type", contentType );
        }
        conn.setRequestProperty( "accept", "*/*" );

        DataOutputStream out = new DataOutputStream( conn.openOutputStream() );
		
		// The UNITYUSERTAG property names which property holds the user id; the default is
		// UNITYUSERID.
		String tagUserID = (midlet.getAppProperty("UNITYUSERTAG") != null ? midlet.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID");

        // Header written in this order: a fixed int, user id, device id, game id, language, then
        // request type.
        out.writeInt(70001);
        out.writeUTF( midlet.getAppProperty( tagUserID ).trim() );
        out.writeInt( Integer.parseInt( midlet.getAppProperty( "UNITYDEVICEID" ).trim() ) );
        out.writeInt( getGameId() );//game_id
        out.writeUTF(language);//language
        out.writeInt( type );//request type

        return out;
    }

    public static DataInputStream openResponseStream( HttpConnection conn ) throws IOException {
        // code stays 0 if reading it fails, so a failure or any reply other than 200 returns null.
        int code = 0;
        DataInputStream dis = null;
        try {
            code = conn.getResponseCode();
        } catch ( IOException ex ) {
        }

        if ( code == HttpConnection.HTTP_OK ) {
            dis = conn.openDataInputStream();
            // skip the response header
            dis.readLong();
            // The skipped header is a long, an int, a UTF string and an int, in that order, so the
            // returned stream starts at the body.
            dis.readInt();
            dis.readUTF();
            dis.readInt();
        }

        return dis;
    }

    public static int getGameId() {
        // Returns -1 when the property is missing or not a number.
        int gameid = -1;
        try {
            String value;
            if ( ( value = midlet.getAppProperty( "UNITYGAMEID" ) ) != null ) {
                gameid = Integer.parseInt( value.trim() );
            }

        } catch ( Exception e ) {
            gameid = -1;
        }
        return gameid;
    }

    /**
     * Each close has its own catch so one failure does not stop the others, and null arguments are
     * skipped.
     */
    public static void closeAll( DataInputStream dis, DataOutputStream dos, HttpConnection conn ) {
        if ( dos != null ) {
            try {
                dos.close();
            } catch ( IOException ex ) {
            }
        }
        if ( dis != null ) {
            try {
                dis.close();
            } catch ( IOException ex1 ) {
            }
        }
        if ( conn != null ) {
            try {
                conn.close();
            } catch ( IOException ex2 ) {
            }
        }
    }
}
