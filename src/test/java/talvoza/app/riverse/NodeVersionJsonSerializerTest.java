/*
 * Checks that NodeVersionJsonSerializer writes a NodeVersion with every field set and reads it
 * back equal. The serializer is built with false for one-line output or true for indented output.
 */
package talvoza.app.riverse;

import com.enonic.xp.data.PropertyTree;
import com.enonic.xp.index.ChildOrder;
import com.enonic.xp.index.IndexConfig;
import com.enonic.xp.index.IndexValueProcessors;
import com.enonic.xp.index.PatternIndexConfigDocument;
import com.enonic.xp.node.AttachedBinaries;
import com.enonic.xp.node.AttachedBinary;
import com.enonic.xp.node.NodeId;
import com.enonic.xp.node.NodeType;
import com.enonic.xp.node.NodeVersion;
import com.enonic.xp.security.RoleKeys;
import com.enonic.xp.security.acl.AccessControlEntry;
import com.enonic.xp.security.acl.AccessControlList;
import com.enonic.xp.security.acl.Permission;
import com.enonic.xp.util.BinaryReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeVersionJsonSerializerTest
{
    @Test
    void versionWithEveryFieldComesBackEqualOnOneLineOrIndented()
    {
        // The nested set gives the data a second level, so the round trip covers property sets as
        // well as plain values.
        final PropertyTree data = new PropertyTree();
        data.addString( "title", "Rivers" );
        data.addLong( "count", 3L );
        data.addSet( "details" ).addBoolean( "draft", true );

        final PatternIndexConfigDocument.Builder indexConfig = PatternIndexConfigDocument.create();
        indexConfig.analyzer( "document_index_default" );
        // Each builder field gets a non-default value, so any field the JSON form drops or mangles
        // makes the equality checks fail.
        final NodeVersion version = NodeVersion.create().
            id( NodeId.from( "node1" ) ).
            nodeType( NodeType.from( "content" ) ).
            data( data ).
            indexConfigDocument( indexConfig.defaultConfig( IndexConfig.BY_TYPE ).
                add( "title", IndexConfig.create().enabled( true ).fulltext( true ).addLanguage( "no" ).
                    addIndexValueProcessor( IndexValueProcessors.HTML_STRIPPER ).build() ).
                addAllTextConfigLanguage( "en" ).
                build() ).
            childOrder( ChildOrder.manualOrder() ).
            manualOrderValue( 10L ).
            permissions( AccessControlList.of( AccessControlEntry.create().principal( RoleKeys.EVERYONE ).
                allow( Permission.READ ).deny( Permission.DELETE ).build() ) ).
            inheritPermissions( true ).
            attachedBinaries( AttachedBinaries.create().add( new AttachedBinary( BinaryReference.from( "river.jpg" ), "blob1" ) ).build() ).
            build();

        final String oneLine = NodeVersionJsonSerializer.create( false ).toString( version );
        final String indented = NodeVersionJsonSerializer.create( true ).toString( version );

        assertFalse( oneLine.contains( "\n" ) );
        // In the indented form a top-level key starts on its own line two spaces in; this is how
        // the test tells it from the one-line form.
        assertTrue( indented.contains( "\n  \"attachedBinaries\"" ) );
        // Each string is read back by a serializer with the same flag, and equality of the whole
        // NodeVersion covers every field at once.
        assertEquals( version, NodeVersionJsonSerializer.create( false ).toNodeVersion( oneLine ) );
        assertEquals( version, NodeVersionJsonSerializer.create( true ).toNodeVersion( indented ) );
    }
}
