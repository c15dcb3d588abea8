/*
 * Checks RiverseIndexConfig's activation and the endpoints that read and replace the index config
 * file, with xp.home pointed at a fresh temporary folder for each test.
 */
package talvoza.app.riverse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RiverseIndexConfigTest
{
    @TempDir
    Path home;

    @BeforeEach
    void setHome() throws Exception
    {
        // Set before each test so activate resolves the config folder under this test's own home.
        // The folder is created because the test expects files to be written into it.
        System.setProperty( "xp.home", this.home.toString() );
        Files.createDirectories( this.home.resolve( "config" ) );
    }

    @Test
    void activateCopiesTheDefaultsAndTheEndpointsReadAndReplaceTheIndexConfig() throws Exception
    {
        final Path indexConfigPath = this.home.resolve( "config" ).resolve( "index.json" );
        final Path plainKeyPath = this.home.resolve( "config" ).resolve( "plain.json" );
        final RiverseIndexConfig config = new RiverseIndexConfig();
        // surefire runs the tests with ENVIRONMENT=ci
        config.activate( Map.of( "ci_talvoza.app.riverse.indexConfig", " " + indexConfigPath + " ",
                                 "talvoza.app.riverse.indexConfig", plainKeyPath.toString() ) );

        // The checks below expect the ci_-prefixed key to win over the plain one and its padded
        // value to be trimmed: the index config lands at indexConfigPath, and plainKeyPath is
        // never written.
        assertTrue( Files.exists( this.home.resolve( "config" ).resolve( "talvoza.app.riverse.cfg" ) ) );
        assertFalse( Files.exists( plainKeyPath ) );
        final ObjectMapper mapper = new ObjectMapper();
        // Compared as JSON trees, so spacing and key order do not matter.
        assertEquals( mapper.readTree( RiverseIndexConfig.class.getResourceAsStream( "talvoza.app.riverse.indexconfig.json" ) ),
                      mapper.readTree( indexConfigPath.toFile() ) );

        assertEquals( "New index config successfully saved.", config.postIndexConfig( "{\"eventsConfig\":{\"node.pushed\":{}}}" ) );
        // The stored config is expected back pretty-printed in Jackson's default style: two-space
        // indent, " : " between key and value, and "{ }" for an empty object.
        assertEquals( "{\n  \"eventsConfig\" : {\n    \"node.pushed\" : { }\n  }\n}", config.getIndexConfig() );
    }

    @Test
    void activateWithNoEntriesUsesTheLocalQueueAndTheIndexConfigUnderTheHome() throws Exception
    {
        final RiverseIndexConfig config = new RiverseIndexConfig();
        config.activate( Map.of() );

        // With no entries, the expected queue name is this fixed local one, and the index config
        // is copied into the home's config folder.
        assertEquals( "DIRECT=OS:127.0.0.1\\private$\\enonic", config.getMsmqFullName() );
        assertTrue( Files.exists( this.home.resolve( "config" ).resolve( "talvoza.app.riverse.indexconfig.json" ) ) );
    }

    @Test
    void withNoFileAtThePathBothEndpointsAnswerNotFound() throws Exception
    {
        final RiverseIndexConfig config = new RiverseIndexConfig();
        config.activate( Map.of( "talvoza.app.riverse.indexConfig", this.home.resolve( "absent" ).resolve( "index.json" ).toString() ) );

        // With no file at the configured path, both endpoints answer with the same message.
        assertEquals( "Index config not found.", config.getIndexConfig() );
        assertEquals( "Index config not found.", config.postIndexConfig( "{}" ) );
    }
}
