/*
 * Stand-in for ionic.Msmq.Queue, the JNI wrapper for Microsoft Message Queuing, which no registry
 * serves and which runs only on Windows. A queue is a folder of message files, one a message, named
 * in sending order.
 */
package ionic.Msmq;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class Queue {

    /** The folder that holds one subfolder a queue; java.io.tmpdir/msmq when not set. */
    public static final String BASE_DIR_PROPERTY = "msmq.dir";

    private final Path folder;

    /**
     * The queue's folder is the part of the name after its last backslash, so
     * DIRECT=OS:localhost\private$\enonic is kept in the folder "enonic".
     */
    public Queue( final String name ) throws MessageQueueException
    {
        if ( name == null || name.isEmpty() )
        {
            throw new MessageQueueException( "No queue name given" );
        }
        final String baseDir = System.getProperty( BASE_DIR_PROPERTY, System.getProperty( "java.io.tmpdir" ) + File.separator + "msmq" );
        // The real wrapper opens the MSMQ queue that the full name describes. This stub keeps only
        // the part after the last backslash, so names that end alike share one folder.
        this.folder = Paths.get( baseDir, name.substring( name.lastIndexOf( '\\' ) + 1 ) );
        try
        {
            Files.createDirectories( this.folder );
        }
        catch ( IOException e )
        {
            throw new MessageQueueException( "Cannot open queue " + name + ": " + e );
        }
    }

    /**
     * Writes the label, the correlation id and the body, one a line, to the next numbered file.
     */
    public synchronized void send( final Message message ) throws MessageQueueException
    {
        try (Stream<Path> messages = Files.list( this.folder ))
        {
            final Path file = this.folder.resolve( String.format( "%06d.msg", messages.count() + 1 ) );
            final String text = message.label + "\n" + message.correlationId + "\n" + message.getBody();
            Files.write( file, text.getBytes( StandardCharsets.UTF_8 ) );
        }
        catch ( IOException e )
        {
            throw new MessageQueueException( "Cannot send to " + this.folder + ": " + e );
        }
    }
}
