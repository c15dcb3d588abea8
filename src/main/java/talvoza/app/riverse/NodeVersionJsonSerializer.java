/*
 * Converts a NodeVersion to JSON text and back by way of NodeVersionJson, using a Jackson mapper
 * from the platform's ObjectMapperHelper. Instances come only from create, because the constructor
 * is private, and create decides once whether output is indented. Jackson's checked exceptions are
 * rethrown unchecked in both directions, so callers need no try blocks.
 */
package talvoza.app.riverse;

import com.enonic.xp.json.ObjectMapperHelper;
import com.enonic.xp.node.NodeVersion;
import com.enonic.xp.util.Exceptions;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

public final class NodeVersionJsonSerializer {
    protected final ObjectMapper mapper;

    private NodeVersionJsonSerializer( final ObjectMapper mapper )
    {
        this.mapper = mapper;
    }

    public String toString( NodeVersion nodeVersion ) {
        try
        {
            return this.mapper.writeValueAsString( NodeVersionJson.toJson( nodeVersion ) );
        }
        catch ( JsonProcessingException e )
        {
            throw Exceptions.unchecked( e );
        }
    }

    public NodeVersion toNodeVersion( final String serialized )
    {
        try
        {
            // Malformed or mismatched JSON fails here with an IOException that becomes unchecked,
            // before fromJson runs.
            final NodeVersionJson nodeVersionJson = this.mapper.readValue( serialized, NodeVersionJson.class );
            return nodeVersionJson.fromJson();
        }
        catch ( IOException e )
        {
            throw Exceptions.unchecked( e );
        }
    }

    public static NodeVersionJsonSerializer create( boolean indent ) {
        final ObjectMapper mapper = ObjectMapperHelper.create();
        if ( indent )
            mapper.enable( SerializationFeature.INDENT_OUTPUT );
        return new NodeVersionJsonSerializer( mapper );
    }
}
