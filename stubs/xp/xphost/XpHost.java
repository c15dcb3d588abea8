/*
 * Stand-in for the Enonic XP server, which no registry serves as a runnable program. It does XP's
 * part for Riverse and no more: its config admin activates RiverseIndexConfig, its content
 * repository (ContentRepository) answers Riverse's reads, its script engine initializes
 * RiverseToolService, its event bus delivers the events typed on standard input, and its admin
 * JAX-RS serves RiverseIndexConfig on localhost. XP's sign-in is not rebuilt: the local caller is
 * taken as signed in.
 *
 * Usage: XpHost <contents folder>, with the system properties xp.home, msmq.dir and xp.port.
 */
package xphost;

import com.enonic.xp.event.Event;
import com.enonic.xp.home.HomeDir;
import com.enonic.xp.schema.content.ContentTypeService;
import com.enonic.xp.script.bean.BeanContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import talvoza.app.riverse.Riverse;
import talvoza.app.riverse.RiverseIndexConfig;
import talvoza.app.riverse.RiverseToolService;

public final class XpHost
{
    private static final Logger LOG = LoggerFactory.getLogger( XpHost.class );

    private final ContentRepository repository;

    private final RiverseIndexConfig indexConfig;

    private final Riverse riverse;

    public XpHost( final Path contentsFolder ) throws Exception
    {
        this.repository = new ContentRepository( contentsFolder );

        final Path cfg = HomeDir.get().toPath().resolve( "config" ).resolve( "talvoza.app.riverse.cfg" );
        Files.createDirectories( cfg.getParent() );
        this.indexConfig = new RiverseIndexConfig();
        if ( !Files.exists( cfg ) )
        {
            // No cfg file yet: the first activation copies the bundled default, which then appears.
            this.indexConfig.activate( Map.of() );
        }
        this.indexConfig.activate( readConfig( cfg ) );

        this.riverse = new Riverse();
        this.riverse.setContentService( this.repository.contentService() );
        this.riverse.setNodeService( this.repository.nodeService() );

        // Every ContentTypeService call throws UnsupportedOperationException in this stub, whereas
        // XP's service answers lookups of content types.
        final ContentTypeService contentTypeServiceStandIn = ContentRepository.standIn( ContentTypeService.class, ( name, args ) -> {
            throw new UnsupportedOperationException( "ContentTypeService." + name );
        } );
        final Supplier<ContentTypeService> contentTypeService = () -> contentTypeServiceStandIn;
        // This BeanContext answers only getService for ContentTypeService and throws on any other
        // call, unlike XP's, which also gives the application key, the resource key and other
        // services.
        new RiverseToolService().initialize( ContentRepository.standIn( BeanContext.class, ( name, args ) -> {
            if ( "getService".equals( name ) && args[0] == ContentTypeService.class )
            {
                return contentTypeService;
            }
            throw new UnsupportedOperationException( "BeanContext." + name );
        } ) );
    }

    /** The cfg file as Java properties, with ${xp.home} resolved. */
    private static Map<String, String> readConfig( final Path cfg ) throws IOException
    {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader( cfg ))
        {
            properties.load( reader );
        }
        final Map<String, String> config = new HashMap<>();
        properties.stringPropertyNames().forEach(
            key -> config.put( key, properties.getProperty( key ).replace( "${xp.home}", HomeDir.get().toString() ) ) );
        return config;
    }

    /**
     * Delivers "<event type> <branch> <content id>[,<content id>...] [state]" to Riverse, a node for
     * each id. A line with the type alone gives an event without nodes. A node.deleted on draft
     * first removes the content, as XP deletes before it reports.
     */
    public void deliver( final String line )
    {
        final String[] words = line.trim().split( "\\s+" );
        // Every event is marked as local in origin here, while XP also delivers events from other
        // cluster nodes with localOrigin false.
        final Event.Builder event = Event.create( words[0] ).localOrigin( true );
        if ( words.length > 2 )
        {
            final List<Map<String, String>> nodes = new ArrayList<>();
            for ( final String id : words[2].split( "," ) )
            {
                final Map<String, String> node = new HashMap<>();
                node.put( "id", id );
                node.put( "branch", words[1] );
                // All nodes are put in the one repository com.enonic.cms.default, whereas XP gives
                // each project its own content repository.
                node.put( "repo", "com.enonic.cms.default" );
                if ( this.repository.paths.containsKey( id ) )
                {
                    node.put( "path", "/content" + this.repository.paths.get( id ) );
                }
                if ( "node.deleted".equals( words[0] ) && "draft".equals( words[1] ) )
                {
                    this.repository.remove( id );
                }
                nodes.add( node );
            }
            event.value( "nodes", nodes );
        }
        if ( words.length > 3 )
        {
            event.value( "state", words[3] );
        }
        this.riverse.onEvent( event.build() );
    }

    public static void main( final String[] args ) throws Exception
    {
        final XpHost host = new XpHost( Paths.get( args[0] ) );

        final URI uri = URI.create( "http://localhost:" + System.getProperty( "xp.port", "8080" ) + "/" );
        JdkHttpServerFactory.createHttpServer( uri, new ResourceConfig().register( host.indexConfig ) );
        LOG.info( "Admin REST on {}admin/rest/riverse, events from standard input", uri );

        final BufferedReader input = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
        for ( String line = input.readLine(); line != null; line = input.readLine() )
        {
            if ( line.isBlank() )
            {
                continue;
            }
            try
            {
                host.deliver( line );
            }
            catch ( Exception e )
            {
                LOG.error( "Event failed: " + line, e );
            }
        }
        LOG.info( "Standard input ended; admin REST still serves until the process is stopped" );
    }
}
