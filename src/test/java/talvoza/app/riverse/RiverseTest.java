/*
 * Each test delivers event lines to an XpHost built over the sample contents, then reads back what
 * reached the queue folder enonic, which Queue fills with one numbered file per message. Before
 * the host is built, the start step points xp.home and the queue folder at temporary folders and
 * copies the app config and the index config into place.
 */
package talvoza.app.riverse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ionic.Msmq.Queue;
import xphost.XpHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Riverse as the XP host stand-in joins it, with the sample contents and index config of stubs/xp;
 * the messages are read back from the queue's folder.
 */
class RiverseTest
{
    @TempDir
    Path home;

    @TempDir
    Path queues;

    XpHost host;

    @BeforeEach
    void start() throws Exception
    {
        System.setProperty( "xp.home", this.home.toString() );
        // Makes Queue write under this test's own folder, so messages from one test never show up
        // in another.
        System.setProperty( Queue.BASE_DIR_PROPERTY, this.queues.toString() );
        final Path config = Files.createDirectories( this.home.resolve( "config" ) );
        Files.copy( RiverseIndexConfig.class.getResourceAsStream( "talvoza.app.riverse.cfg" ), config.resolve( "talvoza.app.riverse.cfg" ) );
        // Paths.get is relative to the working directory here, so the tests must run from the
        // project root.
        Files.copy( Paths.get( "stubs/xp/indexconfig.json" ), config.resolve( "talvoza.app.riverse.indexconfig.json" ) );
        this.host = new XpHost( Paths.get( "stubs/xp/contents" ) );
    }

    /** Each message as its label, correlation id and body lines. */
    private List<List<String>> messages() throws Exception
    {
        try (Stream<Path> files = Files.list( this.queues.resolve( "enonic" ) ))
        {
            // Sorting by file name gives sending order, because Queue names files with a
            // six-digit, zero-padded count.
            return files.sorted().map( file -> {
                try
                {
                    return Files.readAllLines( file );
                }
                catch ( Exception e )
                {
                    // Files.readAllLines throws a checked exception, which the lambda cannot pass
                    // on, so it is wrapped.
                    throw new IllegalStateException( e );
                }
            } ).collect( Collectors.toList() );
        }
    }

    private static JsonNode body( final List<String> message ) throws Exception
    {
        // Only the third line is read, so this relies on each body being a single line of JSON; a
        // body with a line break would be cut off.
        return new ObjectMapper().readTree( message.get( 2 ) );
    }

    @Test
    void publishSendsTheContractOfTheContent() throws Exception
    {
        this.host.deliver( "node.pushed master article1" );

        final List<List<String>> messages = messages();
        assertEquals( 1, messages.size() );
        // The first two lines are the label and the correlation id; the label joins the action
        // with the content id.
        assertEquals( List.of( "PUSH article1", "L:none" ), messages.get( 0 ).subList( 0, 2 ) );
        final JsonNode contract = body( messages.get( 0 ) );
        assertEquals( "riverse", contract.get( "source" ).asText() );

        final JsonNode content = contract.get( "content" );
        assertEquals( "article1", content.get( "_id" ).asText() );
        assertEquals( "/mysite/first-article", content.get( "contentPath" ).asText() );
        // The contract is expected to drop fields such as _path, modifier and, for non-media
        // content, mimeType, while adding the site-derived languages and a URL.
        assertFalse( content.has( "_path" ) );
        assertFalse( content.has( "modifier" ) );
        assertEquals( "nb", content.get( "contentLanguage" ).asText() );
        assertEquals( "nb_NO", content.get( "siteLanguage" ).asText() );
        assertEquals( "http://localhost:8080/content/article1", content.get( "url" ).asText() );
        assertFalse( content.has( "mimeType" ) );

        final JsonNode data = content.get( "data" );
        assertEquals( "Rivers of Norway", data.get( "title" ).asText() );
        assertFalse( data.has( "secret" ) );
        assertEquals( "[\"rivers\",\"norway\"]", data.get( "tags" ).toString() );
        assertEquals( "Kari", data.get( "details" ).get( "author" ).asText() );
        assertEquals( "A short tour", data.get( "summary" ).asText() );

        // A reference named image is expected to be expanded into a described media with its own
        // language and type, while related stays a bare id.
        final JsonNode image = data.get( "image" );
        assertEquals( "image1", image.get( "_id" ).asText() );
        assertEquals( "image/jpeg", image.get( "mimeType" ).asText() );
        assertEquals( "en", image.get( "contentLanguage" ).asText() );
        assertEquals( "media:image", image.get( "type" ).asText() );
        assertEquals( "notes1", data.get( "related" ).asText() );
    }

    @Test
    void publishReportsAMediaOtherThanImageOrDocumentAsAttachment() throws Exception
    {
        this.host.deliver( "node.pushed master notes1" );

        final JsonNode content = body( messages().get( 0 ) ).get( "content" );
        assertEquals( "media:attachment", content.get( "type" ).asText() );
        assertEquals( "text/plain", content.get( "mimeType" ).asText() );
    }

    @Test
    void publishOfAContentThatIsNotThereSendsNothingForItAndGoesOnWithTheOtherNodes() throws Exception
    {
        // Two ids in one event: the missing ghost1 yields no message and does not stop notes1 from
        // being sent.
        this.host.deliver( "node.pushed master ghost1,notes1" );

        final List<List<String>> messages = messages();
        assertEquals( 1, messages.size() );
        assertEquals( "PUSH notes1", messages.get( 0 ).get( 0 ) );
    }

    @Test
    void publishOfAContentOutsideAnySiteSendsEmptyLanguages() throws Exception
    {
        this.host.deliver( "node.pushed master archive1" );

        final JsonNode content = body( messages().get( 0 ) ).get( "content" );
        // Outside any site, both languages are expected as empty strings rather than missing keys.
        assertEquals( "", content.get( "contentLanguage" ).asText() );
        assertEquals( "", content.get( "siteLanguage" ).asText() );
    }

    @Test
    void deleteOnMasterDescribesTheKeptContentElseTheDraftOneElseOnlyTheId() throws Exception
    {
        // The draft-branch events are expected to send nothing; only the three master deletes
        // produce messages, in the order delivered.
        this.host.deliver( "node.stateUpdated draft article1 PENDING_DELETE" );
        this.host.deliver( "node.deleted draft article1" );
        this.host.deliver( "node.deleted master article1" );
        this.host.deliver( "node.deleted master image1" );
        this.host.deliver( "node.deleted master ghost1" );

        final List<List<String>> messages = messages();
        assertEquals( List.of( "DELETE article1", "DELETE image1", "DELETE ghost1" ),
                      messages.stream().map( message -> message.get( 0 ) ).collect( Collectors.toList() ) );
        // Compared as exact strings, so key order matters. A content still known is described by
        // id, its path under /content, contentPath and displayName.
        assertEquals( "{\"source\":\"riverse\",\"content\":{\"id\":\"article1\",\"path\":\"/content/mysite/first-article\"," +
                          "\"_id\":\"article1\",\"contentPath\":\"/mysite/first-article\",\"displayName\":\"First article\"}}",
                      messages.get( 0 ).get( 2 ) );
        assertEquals( "River", body( messages.get( 1 ) ).get( "content" ).get( "displayName" ).asText() );
        // For an id known nowhere, _id sits at the top level beside a content that holds only the
        // id.
        assertEquals( "{\"source\":\"riverse\",\"_id\":\"ghost1\",\"content\":{\"id\":\"ghost1\"}}", messages.get( 2 ).get( 2 ) );
    }

    @Test
    void eventsThatAreNotForRiverseSendNothing() throws Exception
    {
        // An application event, a node.pushed with no branch or ids, and a node.created must all
        // be ignored.
        this.host.deliver( "application.started master article1" );
        this.host.deliver( "node.pushed" );
        this.host.deliver( "node.created draft article1" );

        assertTrue( messages().isEmpty() );
    }
}
