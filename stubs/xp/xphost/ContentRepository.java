/*
 * Stand-in for XP's content repository (ContentService and NodeService on the draft branch), which
 * only the XP server holds. Contents live in memory, read from a folder of JSON files, one a
 * content. Only the members Riverse calls answer; any other call fails.
 */
package xphost;

import com.enonic.xp.attachment.Attachment;
import com.enonic.xp.attachment.Attachments;
import com.enonic.xp.content.Content;
import com.enonic.xp.content.ContentConstants;
import com.enonic.xp.content.ContentId;
import com.enonic.xp.content.ContentNotFoundException;
import com.enonic.xp.content.ContentPath;
import com.enonic.xp.content.ContentService;
import com.enonic.xp.content.Media;
import com.enonic.xp.data.PropertyTree;
import com.enonic.xp.json.JsonToPropertyTreeTranslator;
import com.enonic.xp.node.Node;
import com.enonic.xp.node.NodeId;
import com.enonic.xp.node.NodeNotFoundException;
import com.enonic.xp.node.NodeService;
import com.enonic.xp.schema.content.ContentTypeName;
import com.enonic.xp.security.PrincipalKey;
import com.enonic.xp.site.Site;
import com.enonic.xp.util.Reference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

final class ContentRepository
{
    private final Map<String, Content> contents = new ConcurrentHashMap<>();

    /** Paths of every content read, kept after a delete, as XP's events still carry them. */
    final Map<String, String> paths = new ConcurrentHashMap<>();

    ContentRepository( final Path folder ) throws IOException
    {
        final ObjectMapper mapper = new ObjectMapper();
        try (Stream<Path> files = Files.list( folder ))
        {
            for ( Path file : (Iterable<Path>) files.filter( f -> f.toString().endsWith( ".json" ) )::iterator )
            {
                final Content content = toContent( mapper.readTree( file.toFile() ) );
                this.contents.put( content.getId().toString(), content );
                this.paths.put( content.getId().toString(), content.getPath().toString() );
            }
        }
    }

    /**
     * Fields: id, name, parentPath, type, displayName, creator, modifier, createdTime, modifiedTime,
     * language, data, references (name to content ids) and attachments (name, mimeType). A site is
     * built as a Site and a media type as a Media, as XP builds them.
     */
    private static Content toContent( final JsonNode json )
    {
        final PropertyTree data = new JsonToPropertyTreeTranslator().translate( json.path( "data" ) );
        json.path( "references" ).fields().forEachRemaining(
            reference -> reference.getValue().forEach( id -> data.addReference( reference.getKey(), Reference.from( id.asText() ) ) ) );
        final List<Attachment> attachments = new ArrayList<>();
        json.path( "attachments" ).forEach(
            attachment -> attachments.add( Attachment.create().name( attachment.get( "name" ).asText() ).mimeType( attachment.get( "mimeType" ).asText() ).build() ) );

        final ContentTypeName type = ContentTypeName.from( json.get( "type" ).asText() );
        final Content.Builder<?> builder = type.isSite() ? Site.create() : type.isDescendantOfMedia() ? Media.create() : Content.create();
        builder.id( ContentId.from( json.get( "id" ).asText() ) ).
            name( json.get( "name" ).asText() ).
            parentPath( ContentPath.from( json.get( "parentPath" ).asText() ) ).
            type( type ).
            displayName( json.get( "displayName" ).asText() ).
            creator( PrincipalKey.from( json.get( "creator" ).asText() ) ).
            modifier( PrincipalKey.from( json.get( "modifier" ).asText() ) ).
            createdTime( Instant.parse( json.get( "createdTime" ).asText() ) ).
            modifiedTime( Instant.parse( json.get( "modifiedTime" ).asText() ) ).
            language( json.has( "language" ) ? Locale.forLanguageTag( json.get( "language" ).asText() ) : null ).
            data( data ).
            attachments( Attachments.from( attachments ) );
        return builder.build();
    }

    void remove( final String id )
    {
        this.contents.remove( id );
    }

    private Content getById( final ContentId id )
    {
        // Always reads this one in-memory map, whatever the branch of the calling context, whereas
        // XP's ContentService reads the context's branch; the not-found error always names draft.
        final Content content = this.contents.get( id.toString() );
        if ( content == null )
        {
            throw new ContentNotFoundException( id, ContentConstants.BRANCH_DRAFT );
        }
        return content;
    }

    /** The nearest site among the content and its ancestors, or null. */
    private Site getNearestSite( final ContentId id )
    {
        Content content = this.contents.get( id.toString() );
        while ( content != null && !( content instanceof Site ) )
        {
            final ContentPath parentPath = content.getParentPath();
            content = this.contents.values().stream().filter( c -> c.getPath().equals( parentPath ) ).findFirst().orElse( null );
        }
        return (Site) content;
    }

    ContentService contentService()
    {
        return standIn( ContentService.class, ( name, args ) -> {
            switch ( name )
            {
                case "getById":
                    return getById( (ContentId) args[0] );
                case "contentExists":
                    // XP's ContentService also answers contentExists for a ContentPath; this stub
                    // answers false for any path.
                    return args[0] instanceof ContentId && this.contents.containsKey( args[0].toString() );
                case "getNearestSite":
                    return getNearestSite( (ContentId) args[0] );
            }
            throw new UnsupportedOperationException( "ContentService." + name );
        } );
    }

    NodeService nodeService()
    {
        return standIn( NodeService.class, ( name, args ) -> {
            if ( "getById".equals( name ) )
            {
                if ( !this.contents.containsKey( args[0].toString() ) )
                {
                    throw new NodeNotFoundException( "Node with id " + args[0] + " not found in branch draft" );
                }
                // XP's NodeService returns the stored node; this stub returns a node carrying only
                // its id, and a node exists exactly when a content with that id does.
                return Node.create().id( (NodeId) args[0] ).build();
            }
            throw new UnsupportedOperationException( "NodeService." + name );
        } );
    }

    interface Answer
    {
        Object answer( String method, Object[] args );
    }

    /** A proxy of the interface that hands each call, by method name, to the answer. */
    static <T> T standIn( final Class<T> type, final Answer answer )
    {
        // Object methods such as toString, equals and hashCode also reach the answer and throw
        // UnsupportedOperationException, unlike on a real service.
        return type.cast( Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[]{type},
                                                  ( proxy, method, args ) -> answer.answer( method.getName(), args ) ) );
    }
}
