/*
 * Turns a NodeVersion into a tree of plain holder objects that Jackson binds by their JsonProperty
 * names, and turns such a tree back into a NodeVersion. The static toJson methods run top down.
 * The outer one hands the index config document, each access entry and each attached binary to the
 * toJson of its nested holder, which passes path configs and index configs further down. The
 * instance fromJson methods walk the same holders in the same order and rebuild each part through
 * the XP builders. Identifiers and enums travel as strings and are parsed back with the matching
 * from method.
 */
package talvoza.app.riverse;

import com.enonic.xp.data.PropertyArrayJson;
import com.enonic.xp.data.PropertyPath;
import com.enonic.xp.data.PropertyTreeJson;
import com.enonic.xp.index.ChildOrder;
import com.enonic.xp.index.IndexConfig;
import com.enonic.xp.index.IndexValueProcessor;
import com.enonic.xp.index.IndexValueProcessors;
import com.enonic.xp.index.PathIndexConfig;
import com.enonic.xp.index.PatternIndexConfigDocument;
import com.enonic.xp.node.AttachedBinaries;
import com.enonic.xp.node.AttachedBinary;
import com.enonic.xp.node.NodeId;
import com.enonic.xp.node.NodeType;
import com.enonic.xp.node.NodeVersion;
import com.enonic.xp.security.PrincipalKey;
import com.enonic.xp.security.acl.AccessControlEntry;
import com.enonic.xp.security.acl.AccessControlList;
import com.enonic.xp.security.acl.Permission;
import com.enonic.xp.util.BinaryReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The JSON form of a NodeVersion, bound by Jackson. Every field of the version is kept, so a
 * version written with toJson comes back equal from fromJson.
 */
public final class NodeVersionJson
{
    /**
     * Null when the version has none; fromJson then passes null to the builder rather than calling
     * NodeId.from.
     */
    @JsonProperty("id")
    private String id;

    /**
     * The node type's name. toJson reads it without a null check, so a version whose node type is
     * null throws there.
     */
    @JsonProperty("nodeType")
    private String nodeType;

    @JsonProperty("data")
    private List<PropertyArrayJson> data;

    @JsonProperty("indexConfigDocument")
    private IndexConfigDocumentJson indexConfigDocument;

    @JsonProperty("childOrder")
    private String childOrder;

    /**
     * Boxed, so a version without a manual order value keeps null through the round trip instead
     * of becoming 0.
     */
    @JsonProperty("manualOrderValue")
    private Long manualOrderValue;

    @JsonProperty("permissions")
    private List<AccessControlEntryJson> permissions;

    /**
     * A primitive, so a JSON object that lacks this key reads back as false.
     */
    @JsonProperty("inheritPermissions")
    private boolean inheritPermissions;

    @JsonProperty("attachedBinaries")
    private List<AttachedBinaryJson> attachedBinaries;

    /**
     * Fills a new holder from the version field by field. Nullable parts (id, index config
     * document, child order) become null. Permissions and attached binaries always become lists,
     * which are empty when the version has none, so fromJson can iterate them.
     */
    public static NodeVersionJson toJson( final NodeVersion nodeVersion )
    {
        final NodeVersionJson json = new NodeVersionJson();
        json.id = nodeVersion.getId() != null ? nodeVersion.getId().toString() : null;
        json.nodeType = nodeVersion.getNodeType().getName();
        json.data = PropertyTreeJson.toJson( nodeVersion.getData() );
        // Because of the cast, only a PatternIndexConfigDocument can be written; any other
        // IndexConfigDocument kind throws ClassCastException here.
        json.indexConfigDocument = nodeVersion.getIndexConfigDocument() != null
            ? IndexConfigDocumentJson.toJson( (PatternIndexConfigDocument) nodeVersion.getIndexConfigDocument() )
            : null;
        json.childOrder = nodeVersion.getChildOrder() != null ? nodeVersion.getChildOrder().toString() : null;
        json.manualOrderValue = nodeVersion.getManualOrderValue();
        // The access control list is copied into a list first so it can be streamed; entries keep
        // the list's iteration order.
        json.permissions = Lists.newArrayList( nodeVersion.getPermissions() ).stream().map( AccessControlEntryJson::toJson ).collect( Collectors.toList() );
        json.inheritPermissions = nodeVersion.isInheritPermissions();
        json.attachedBinaries = nodeVersion.getAttachedBinaries().stream().map( AttachedBinaryJson::toJson ).collect( Collectors.toList() );
        return json;
    }

    /**
     * Builds the access control list and the attached binaries before the version, since the
     * NodeVersion builder takes them finished. Both list fields must be present: a JSON document
     * that lacks permissions or attachedBinaries leaves the field null, and forEach then throws
     * NullPointerException. An empty JSON array gives an empty result.
     */
    public NodeVersion fromJson()
    {
        final AccessControlList.Builder permissions = AccessControlList.create();
        this.permissions.forEach( entry -> permissions.add( entry.fromJson() ) );
        final AttachedBinaries.Builder attachedBinaries = AttachedBinaries.create();
        this.attachedBinaries.forEach( binary -> attachedBinaries.add( binary.fromJson() ) );

        // Each nullable string is checked before parsing, matching the nulls toJson writes, so a
        // missing id, index config or child order stays null instead of reaching a from method.
        return NodeVersion.create().
            id( this.id != null ? NodeId.from( this.id ) : null ).
            nodeType( NodeType.from( this.nodeType ) ).
            data( PropertyTreeJson.fromJson( this.data ) ).
            indexConfigDocument( this.indexConfigDocument != null ? this.indexConfigDocument.fromJson() : null ).
            childOrder( this.childOrder != null ? ChildOrder.from( this.childOrder ) : null ).
            manualOrderValue( this.manualOrderValue ).
            permissions( permissions.build() ).
            inheritPermissions( this.inheritPermissions ).
            attachedBinaries( attachedBinaries.build() ).
            build();
    }

    /**
     * Holds a PatternIndexConfigDocument: its analyzer, the default index config, the per-path
     * configs in document order, and the languages of the all-text config.
     */
    static final class IndexConfigDocumentJson
    {
        @JsonProperty("analyzer")
        private String analyzer;

        @JsonProperty("defaultConfig")
        private IndexConfigJson defaultConfig;

        @JsonProperty("pathConfigs")
        private List<PathIndexConfigJson> pathConfigs;

        @JsonProperty("allTextLanguages")
        private List<String> allTextLanguages;

        static IndexConfigDocumentJson toJson( final PatternIndexConfigDocument document )
        {
            final IndexConfigDocumentJson json = new IndexConfigDocumentJson();
            json.analyzer = document.getAnalyzer();
            json.defaultConfig = IndexConfigJson.toJson( document.getDefaultConfig() );
            json.pathConfigs = document.getPathIndexConfigs().stream().map( PathIndexConfigJson::toJson ).collect( Collectors.toList() );
            // Only the all-text config's languages are kept; fromJson adds each back one by one.
            json.allTextLanguages = document.getAllTextConfig().getLanguages();
            return json;
        }

        /**
         * Rebuilds the document in the order toJson read it. defaultConfig, pathConfigs and
         * allTextLanguages must all be present, because each is dereferenced without a null check.
         */
        PatternIndexConfigDocument fromJson()
        {
            final PatternIndexConfigDocument.Builder builder = PatternIndexConfigDocument.create();
            builder.analyzer( this.analyzer );
            builder.defaultConfig( this.defaultConfig.fromJson() );
            this.pathConfigs.forEach( pathConfig -> builder.add( pathConfig.fromJson() ) );
            this.allTextLanguages.forEach( builder::addAllTextConfigLanguage );
            return builder.build();
        }
    }

    /**
     * One per-path rule: the property path in string form, parsed back with PropertyPath.from,
     * together with its index config.
     */
    static final class PathIndexConfigJson
    {
        @JsonProperty("path")
        private String path;

        @JsonProperty("indexConfig")
        private IndexConfigJson indexConfig;

        static PathIndexConfigJson toJson( final PathIndexConfig pathIndexConfig )
        {
            final PathIndexConfigJson json = new PathIndexConfigJson();
            json.path = pathIndexConfig.getPath().toString();
            json.indexConfig = IndexConfigJson.toJson( pathIndexConfig.getIndexConfig() );
            return json;
        }

        PathIndexConfig fromJson()
        {
            return PathIndexConfig.create().path( PropertyPath.from( this.path ) ).indexConfig( this.indexConfig.fromJson() ).build();
        }
    }

    /**
     * An IndexConfig flattened to its six flags, its languages and its value processors by name.
     */
    static final class IndexConfigJson
    {
        @JsonProperty("decideByType")
        private boolean decideByType;

        @JsonProperty("enabled")
        private boolean enabled;

        @JsonProperty("nGram")
        private boolean nGram;

        @JsonProperty("fulltext")
        private boolean fulltext;

        @JsonProperty("includeInAllText")
        private boolean includeInAllText;

        @JsonProperty("path")
        private boolean path;

        @JsonProperty("languages")
        private List<String> languages;

        @JsonProperty("indexValueProcessors")
        private List<String> indexValueProcessors;

        static IndexConfigJson toJson( final IndexConfig indexConfig )
        {
            final IndexConfigJson json = new IndexConfigJson();
            json.decideByType = indexConfig.isDecideByType();
            json.enabled = indexConfig.isEnabled();
            json.nGram = indexConfig.isnGram();
            json.fulltext = indexConfig.isFulltext();
            json.includeInAllText = indexConfig.isIncludeInAllText();
            json.path = indexConfig.isPath();
            json.languages = indexConfig.getLanguages();
            // Processors are kept only by name, so each one is written as whatever its getName
            // returns.
            json.indexValueProcessors = indexConfig.getIndexValueProcessors().stream().map( IndexValueProcessor::getName ).collect( Collectors.toList() );
            return json;
        }

        IndexConfig fromJson()
        {
            final IndexConfig.Builder builder = IndexConfig.create().
                decideByType( this.decideByType ).
                enabled( this.enabled ).
                nGram( this.nGram ).
                fulltext( this.fulltext ).
                includeInAllText( this.includeInAllText ).
                path( this.path );
            // Languages and processors are added in list order after the flags. Both lists must be
            // present, because forEach on a missing one throws NullPointerException.
            this.languages.forEach( builder::addLanguage );
            // Each name goes back through IndexValueProcessors.get, so a processor returns only as
            // that lookup resolves its name.
            this.indexValueProcessors.forEach( name -> builder.addIndexValueProcessor( IndexValueProcessors.get( name ) ) );
            return builder.build();
        }
    }

    /**
     * One access entry: the principal key in string form, with the allowed and denied permissions
     * as lists of Permission constants, which Jackson writes by their names.
     */
    static final class AccessControlEntryJson
    {
        @JsonProperty("principal")
        private String principal;

        @JsonProperty("allow")
        private List<Permission> allow;

        @JsonProperty("deny")
        private List<Permission> deny;

        static AccessControlEntryJson toJson( final AccessControlEntry entry )
        {
            final AccessControlEntryJson json = new AccessControlEntryJson();
            json.principal = entry.getPrincipal().toString();
            json.allow = Lists.newArrayList( entry.getAllowedPermissions() );
            json.deny = Lists.newArrayList( entry.getDeniedPermissions() );
            return json;
        }

        AccessControlEntry fromJson()
        {
            return AccessControlEntry.create().principal( PrincipalKey.from( this.principal ) ).allow( this.allow ).deny( this.deny ).build();
        }
    }

    /**
     * One attached binary: the binary reference in string form and the blob key as is, rebuilt
     * through the AttachedBinary constructor.
     */
    static final class AttachedBinaryJson
    {
        @JsonProperty("binaryReference")
        private String binaryReference;

        @JsonProperty("blobKey")
        private String blobKey;

        static AttachedBinaryJson toJson( final AttachedBinary attachedBinary )
        {
            final AttachedBinaryJson json = new AttachedBinaryJson();
            json.binaryReference = attachedBinary.getBinaryReference().toString();
            json.blobKey = attachedBinary.getBlobKey();
            return json;
        }

        AttachedBinary fromJson()
        {
            return new AttachedBinary( BinaryReference.from( this.binaryReference ), this.blobKey );
        }
    }
}
