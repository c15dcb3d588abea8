/*
 * Listens to node events from the platform and turns content deletions and pushes into JSON
 * contracts sent to a message queue. onEvent reads the event's nodes list and dispatches each node
 * by event type and branch. A push, or a delete on master, builds a contract shaped by the JSON
 * index config from RiverseIndexConfig. A delete on draft, or a change to the pending-delete
 * state, only stores the still-readable Content in a shared map keyed by node id, which a later
 * master delete takes out to fill in properties. Content lookups run in an elevated draft-branch
 * context, and getTargetKey decides for each config entry whether a field is written and under
 * which name.
 */
package talvoza.app.riverse;

import com.enonic.xp.attachment.Attachments;
import com.enonic.xp.content.Content;
import com.enonic.xp.content.ContentConstants;
import com.enonic.xp.content.ContentId;
import com.enonic.xp.content.ContentNotFoundException;
import com.enonic.xp.content.ContentService;
import com.enonic.xp.content.ContentState;
import com.enonic.xp.context.Context;
import com.enonic.xp.context.ContextAccessor;
import com.enonic.xp.context.ContextBuilder;
import com.enonic.xp.data.Property;
import com.enonic.xp.data.PropertySet;
import com.enonic.xp.data.Value;
import com.enonic.xp.data.ValueType;
import com.enonic.xp.data.ValueTypes;
import com.enonic.xp.event.Event;
import com.enonic.xp.event.EventListener;
import com.enonic.xp.form.FormItemType;
import com.enonic.xp.lib.content.mapper.ContentMapper;
import com.enonic.xp.node.Node;
import com.enonic.xp.node.NodeId;
import com.enonic.xp.node.NodeService;
import com.enonic.xp.schema.content.ContentTypeName;
import com.enonic.xp.script.serializer.JsonMapGenerator;
import com.enonic.xp.security.RoleKeys;
import com.enonic.xp.security.User;
import com.enonic.xp.security.auth.AuthenticationInfo;
import com.enonic.xp.site.Site;
import com.enonic.xp.util.Reference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import ionic.Msmq.Message;
import ionic.Msmq.MessageQueueException;
import ionic.Msmq.Queue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class Riverse
    implements EventListener {

  private final Logger LOG = LoggerFactory.getLogger( Riverse.class );

  /**
   * Keys of the per-node maps carried in an event's nodes list.
   */
  private static final String ID = "id";
  private static final String PATH = "path";
  private static final String BRANCH = "branch";
  private static final String NEW_PATH = "newPath";

  NodeVersionJsonSerializer nodeVersionJsonSerializer;

  private ContentService contentService;

  private NodeService nodeService;

  private DateTimeFormatter dateTimeFormatter;

  /**
   * Supplies the queue name, the get-by-key URL prefix for the "url" property and the JSON index
   * config that shapes each contract.
   */
  private RiverseIndexConfig riverseIndexConfig;

  // Content remembered while still readable, so a later delete on master can still be described
  private ConcurrentHashMap<String,Content> nodeIdContentPendingDeleteMap;
  
  /**
   * Stays null when the constructor cannot open the queue, and writeToMsQueue then logs and drops
   * every message instead of sending it.
   */
  Queue msmq;
  
  /**
   * Builds all helpers before opening the queue, so a queue failure is only logged and the
   * component still starts and listens, just without sending.
   */
  public Riverse() throws MessageQueueException {
    this.nodeVersionJsonSerializer = NodeVersionJsonSerializer.create( true );
    this.dateTimeFormatter         = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    this.riverseIndexConfig        = new RiverseIndexConfig();
    this.nodeIdContentPendingDeleteMap = new ConcurrentHashMap<String,Content>();

    LOG.info("Create queue {}", riverseIndexConfig.getMsmqFullName());
    try {
      msmq = new Queue( this.riverseIndexConfig.getMsmqFullName() );
    } catch (MessageQueueException mqe) {
      LOG.error("Error creating msmq. {}",mqe);
    }    
  }
  
  /**
   * Each affected node is handled on its own, so one event can send several messages, one per
   * node.
   */
  @Override
  public void onEvent( final Event event )
  {

    if ( Strings.isNullOrEmpty( event.getType() ) )
    {
      return;
    }

    final String eventType = event.getType();

    // Only node-level events are considered; every other event type returns here before any
    // parsing.
    if ( !eventType.startsWith( "node." ) )
    {
      return;
    }

    List<Map<Object, Object>> affectedNodes = null;

    // getAffectedNodes throws when "nodes" is missing or holds a non-map entry; the catch leaves
    // affectedNodes null, so the event ends in the warning below.
    try
    {
      affectedNodes = getAffectedNodes( event );
    }
    catch ( Exception e )
    {
      LOG.warn( "Unexpected format of nodes in Event, do not index." );
      LOG.info( event.toString() );
    }

    if ( affectedNodes != null && !affectedNodes.isEmpty() )
    {
      affectedNodes.forEach( affectedNode -> {
        switch ( event.getType() )
        {
          // A delete on draft only caches the Content, and a delete on master sends the message,
          // so the draft delete has to arrive first for the cached Content to be used. A node with
          // no branch entry matches neither check and is skipped.
          case "node.deleted":
            if ( isMaster( affectedNode ) )
            {
              handleNodeDeleted( event, affectedNode );
            }
            else if ( isDraft( affectedNode ) )
            {
              addNodeToPendingDeleteMap( affectedNode );
            }
            break;

          // Push messages are sent for nodes on any branch, because no branch check is made here.
          case "node.pushed":
            // A node that fails is logged, and the event's other nodes are still sent.
            try {
              handleNodePushed( event, affectedNode );
            } catch ( Exception e ) {
              LOG.error( "Could not push node {}", affectedNode.get( ID ), e );
            }
            break;

          case "node.created":
            handleNodeCreated( event, affectedNode );
            break;

          case "node.updated":
            handleNodeUpdated( event, affectedNode );
            break;

          case "node.duplicated":
            handleNodeDuplicated( event, affectedNode );
            break;

          case "node.renamed":
            handleNodeRenamed( event, affectedNode );
            break;

          case "node.stateUpdated":
            handleNodeStateUpdated( event, affectedNode );
            break;
        }
      } );
    }
    else
    {
      LOG.warn( "Affected nodes for Event was null or empty" );
    }
  }

  /**
   * Compares the text of the branch entry, so a branch object whose toString is "draft" also
   * matches.
   */
  private boolean isDraft( Map<Object, Object> affectedNode )
  {
    return affectedNode.get( BRANCH ) != null && "draft".equals( affectedNode.get( BRANCH ).toString() );
  }

  private boolean isMaster( Map<Object, Object> affectedNode )
  {
    return affectedNode.get( BRANCH ) != null && "master".equals( affectedNode.get( BRANCH ).toString() );
  }

  /**
   * Only the pending-delete state has any effect: the Content is cached so a later master delete
   * can still describe it after it becomes unreadable.
   */
  private void handleNodeStateUpdated( final Event event, final Map<Object, Object> affectedNode )
  {
    LOG.info( "Handle node stateUpdated (not implemented)" );
    LOG.info( "Event: {}", event );

    // We are only interested in "pending delete" states
    if(ContentState.PENDING_DELETE.toString().equals( event.getData().get( "state" ) )) {
      addNodeToPendingDeleteMap( affectedNode );
    }
  }

  /**
   * Checks existence before reading so that content that is already gone is skipped quietly; the
   * catch covers content that disappears between the two calls. A second call for the same node
   * replaces the earlier cached Content.
   */
  private void addNodeToPendingDeleteMap( final Map<Object, Object> affectedNode )
  {
    NodeId    nodeId    = getNodeId( affectedNode );
    ContentId contentId = getContentId ( affectedNode );
    try {
      if (contentServiceContentExists( contentId )) {
        Content  content = contentServiceGetById( contentId );
        nodeIdContentPendingDeleteMap.put( nodeId.toString(), content);
      }
    } catch (ContentNotFoundException cnf) {
      LOG.warn( "Content not found ");
    }
  }

  /**
   * Builds the DELETE contract in two layers. First, node-map values whose mapping has "index":
   * true are copied under their target keys. Then the same mappings are used as a
   * common-properties config against the cached Content or a fresh lookup.
   */
  private void handleNodeDeleted( final Event event, final Map<Object, Object> affectedNode )
  {

    NodeId nodeId = getNodeId( affectedNode  );
    LOG.info( "DELETE {}",nodeId.toString() );

    JsonNode indexConfig = getRiverseIndexConfig();
    JsonNode eventsConfig = indexConfig.get( "eventsConfig" );

    // The config must hold an entry under "node.deleted" in eventsConfig with "contract" and
    // "contractMappings"; the calls below dereference them directly.
    JsonNode eventConfig       = eventsConfig.get( event.getType() );
    JsonNode contractMappings = eventConfig.get( "contractMappings" );

    ObjectNode contractNode = (ObjectNode) eventConfig.get( "contract" );
    ObjectNode contentNode  = JsonNodeFactory.instance.objectNode();

    
    // Example: with mappings {"path": {"index": true, "indexName": "nodePath"}} and a node map
    // holding path "/site/a", the content node gets nodePath = "/site/a". Keys with index false or
    // absent, or missing from the node map, are skipped.
    Iterator<String> contractMappingsIt = contractMappings.fieldNames();
    while ( contractMappingsIt.hasNext() )
    {
      final String sourceKey   = contractMappingsIt.next();
      final BooleanNode indexIt  = (BooleanNode) contractMappings.get( sourceKey ).get( "index" );
      if ( affectedNode.containsKey( sourceKey ) && indexIt != null && indexIt.booleanValue())
      {
          final String targetKey = getTargetKey( contractMappings,sourceKey );
          final String value = (String) affectedNode.get( sourceKey );
          contentNode.put( targetKey, value );
      }
    }

    // remove rather than get, so each cached Content serves exactly one master delete and the map
    // does not keep deleted content.
    Content stateUpdatedContentNode = nodeIdContentPendingDeleteMap.remove( nodeId.toString());

    if (stateUpdatedContentNode != null) {
      getCommonPropertiesConfig( contractMappings, stateUpdatedContentNode, contentNode );
    } else {
      // With nothing cached, the content is looked up again on draft through the elevated context;
      // this works only while draft still holds it.
      try {
        Content toBeDeletedContentNode = contentServiceGetById(getContentId( affectedNode ));
        getCommonPropertiesConfig( contractMappings, toBeDeletedContentNode, contentNode );
      } catch (ContentNotFoundException cnf) {
        // When the content cannot be found at all, only its id is recorded, on the contract itself
        // rather than inside "content".
        contractNode.set("_id", new TextNode( getContentId( affectedNode ).toString() ));
      }
    }

    // The mapped values go under "content" of the contract node taken from the event's config,
    // next to whatever fields that template already carries.
    contractNode.set("content", contentNode);

    writeToMsQueue("DELETE", nodeId, contractNode);
  }

  /**
   * Sends the contract's JSON text as one message. A null id, a null contract or an unopened queue
   * means nothing is sent, and a send failure is logged rather than thrown to the event handler.
   */
  private void writeToMsQueue( String labelPrefix, NodeId nodeId, ObjectNode contractNode) {
    if( nodeId == null || contractNode == null ) {
      LOG.info("NodeId and contractNode must not be null when writing to MSMQ" );
      return;
    }
    if (msmq == null) {
      LOG.info( "Could not initiate queue " + riverseIndexConfig.getMsmqFullName());
      return;
    }

    // Example: prefix "PUSH" and node id abc gives the label "PUSH abc"; every message shares the
    // correlation id "L:none".
    String mLabel = labelPrefix + " " + nodeId;
    String correlationID = "L:none" ;

    String body =
        contractNode.toString();   
    LOG.info("writeToMsQueue " + body );
	
    Message msg = null;
    try {
      msg = new Message(body, mLabel, correlationID); 
    } catch (UnsupportedEncodingException uee) {
        LOG.info("Unsupported encoding {}",uee );
    }
    // A Message that could not be built, or one with an empty body, is not sent.
    if (msg == null || msg.getBody() == null || msg.getBody().toString().isEmpty()) {
      LOG.info("No message body, aborting" );
      return;
    }
    try {
      msmq.send(msg);
    } catch (MessageQueueException mqe) {
      LOG.error("MessageQueueException {}",mqe);
    }
  }

  /**
   * Writes computed fields for each config key that getTargetKey accepts. Keys not matched by the
   * switch below write nothing, and a null config or null content writes nothing at all.
   */
  private void getAdditionalCommonPropertiesConfig( final JsonNode  additionalCommonPropertiesConfig,
                                               final Content content,
                                               final ObjectNode contentNode )
  {
    if ( additionalCommonPropertiesConfig == null || content == null )
    {
      return;
    }
    Iterator<String> additionalCommonPropertiesConfigIt = additionalCommonPropertiesConfig.fieldNames();
    while ( additionalCommonPropertiesConfigIt.hasNext() )
    {

      String sourceKey = additionalCommonPropertiesConfigIt.next();
      String targetKey = getTargetKey( additionalCommonPropertiesConfig, sourceKey );

      if ( targetKey == null )
        continue;

      switch ( sourceKey )
      {
        // The value is the time the contract is built, in the JVM's local time without zone, not a
        // time stored on the content.
        case "dateTime":
          contentNode.set( targetKey, new TextNode( LocalDateTime.now().toString() ) );
          break;
        case "id":
          contentNode.set( targetKey, new TextNode( content.getId().toString() ) );
          break;

        case "type":
          contentNode.set( targetKey, new TextNode( content.getType().toString() ) );
          break;

        case "mimeType":
          // Only media content gets a mimeType; other types write nothing for this key.
          if ( ! content.getType().toString().startsWith( "media:" ) ) {
            break;
          }
          contentNode.set( targetKey, new TextNode( getContentMimetype( content ) ) );
          break;

        case "contentLanguage":
          // Prefers the content's own language, otherwise the nearest site's. Both give only the
          // language part, e.g. a locale en_GB yields "en", and the result is "" when neither is
          // set.
          contentNode.set( targetKey, new TextNode( getContentLanguageWithFallbackToSiteLanguage(
            contentServiceGetLanguage(content),
            content.getLanguage() ) ) );
          break;

        case "siteLanguage":
          Locale siteLanguage = contentServiceGetLanguage( content );
          // Unlike contentLanguage, this writes the full locale text, so a site locale en_GB
          // yields "en_GB". A missing site or language yields "".
          contentNode.set( targetKey, new TextNode( siteLanguage != null ? siteLanguage.toString() : "" ) );
          break;

        case "url":
          // Always written under the key "url", whatever indexName says; the value is the
          // configured prefix followed by the content id.
          contentNode.set( "url", new TextNode( riverseIndexConfig.getGetByKeyUrl() + content.getId().toString() ));
          break;
      }
    }
  }

  /**
   * Takes the mime type of the first attachment only. Content with no attachments gets
   * "application/octet-stream".
   */
  private String getContentMimetype( Content content )
  {
    String defaultMimetype = "application/octet-stream";
    Attachments attachments = content.getAttachments();

    if ( attachments != null && attachments.getSize() > 0 )
    {
      return attachments.get(0).getMimeType();
    }

    return defaultMimetype;
  }

  /**
   * Writes one standard Content field for each recognised config key whose entry has "index":
   * true, under its indexName or its own name. Unrecognised keys are ignored. Later keys can
   * overwrite values already placed under the same target key.
   */
  private void getCommonPropertiesConfig( final JsonNode  commonPropertiesConfig,
                                               final Content content,
                                               final ObjectNode contentNode )
  {
    Iterator<String> commonPropertiesConfigIt = commonPropertiesConfig.fieldNames();

    while ( commonPropertiesConfigIt.hasNext() )
    {
      String sourceKey = commonPropertiesConfigIt.next();
      switch ( sourceKey )
      {
        case "_id":
          String  idIt = getTargetKey( commonPropertiesConfig, sourceKey );
          // continue moves on to the next config key; inside a switch it skips the put for this
          // key only.
          if (idIt == null) continue;
          contentNode.put( idIt, content.getId().toString() );
          break;
        case "_name":
          String  _nameIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (_nameIt == null) continue;
          contentNode.put( _nameIt , content.getName().toString() );
          break;
        case "_path":
          String  _pathIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (_pathIt == null) continue;
          contentNode.put( _pathIt, content.getPath().toString() );
          break;
        case "creator":
          String  creatorIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (creatorIt == null) continue;
          contentNode.put( creatorIt , content.getCreator().toString() );
          break;
        case "modifier":
          String  modifierIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (modifierIt == null) continue;
          contentNode.put( modifierIt, content.getModifier().toString() );
          break;
        case "createdTime":
          String  createdTimeIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (createdTimeIt == null) continue;
          // Times are rendered by getDateTimeFormatter, not by ISO format, so the output has a
          // space between the date and the time and no zone suffix.
          String date = getDateTimeFormatter().format( content.getCreatedTime() );
          contentNode.put( createdTimeIt, date );
          break;
        case "modifiedTime":
          String  modifiedTimeIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (modifiedTimeIt == null) continue;
          contentNode.put( modifiedTimeIt, getDateTimeFormatter().format( content.getModifiedTime() ) );
          break;
        case "type":
          String  typeIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (typeIt == null) continue;
          // Media subtypes other than image and document are folded into one type via getType.
          contentNode.put( typeIt, getType( content.getType() ) );
          break;
        case "displayName":
          String  displayNameIt = getTargetKey( commonPropertiesConfig, sourceKey );
          if (displayNameIt == null) continue;
          contentNode.put( displayNameIt, content.getDisplayName().toString() );
          break;
      }
    }
  }

  /**
   * Every media type but "media:image" and "media:document" is reported as "media:attachment"; all
   * other types pass through unchanged.
   */
  private String getType( ContentTypeName type )
  {
    // Example: "media:video" becomes "media:attachment", while "media:image" and "portal:site" are
    // returned as they are.
    if( type.toString().startsWith( "media:" ) && ! type.toString().equals("media:image") && ! type.toString().equals("media:document")) {
      return "media:attachment";
    }
    return type.toString();
  }

  private DateTimeFormatter getDateTimeFormatter()
  {
    // The pattern gives year-month-day, a space, then 24-hour time to seconds. The zone is the JVM
    // default, which lets values that carry no zone of their own, such as instants, be formatted.
    return DateTimeFormatter.ofPattern( "yyyy-MM-dd' 'HH:mm:ss" ).withZone( ZoneId.systemDefault() );
  }

  /**
   * Walks the content-type section of the config against the content's data root and collects the
   * indexed values. The "data" object is only added when at least one value was written. A null
   * config for the type throws at forEach.
   */
  private void getContenttypePropertiesConfig( final JsonNode contenttypePropertiesConfig,
                                              final Content content,
                                              final ObjectNode contentNode )
  {
    ObjectNode dataNode = JsonNodeFactory.instance.objectNode();

    contenttypePropertiesConfig.forEach( indexedProperty -> {
      ObjectNode indexedNode = handleIndexedProperty( indexedProperty,
                                                      dataNode,
                                                      content.getData().getRoot() );
      dataNode.setAll( indexedNode );
    } );

    if ( dataNode.size() > 0 )
    {
      contentNode.set( "data", dataNode );
    }
  }

  /**
   * Walks one form-config node recursively and writes its value into parent, which is also
   * returned. Layouts are flattened into the same parent, item sets become nested objects, tags
   * are always copied, and other fields need "index": true. Any exception is logged and leaves
   * parent with whatever was written so far.
   */
  private ObjectNode handleIndexedProperty( final JsonNode child,
                                            final ObjectNode parent,
                                            final PropertySet propertySet )
  {

    try
    {
      // Config nodes without a name are skipped. This includes the text values met when a layout
      // or item set is walked with forEach.
      if ( child.get( "name" ) == null )
      {
        return parent;
      }

      final String nodeName = child.get( "name" ).asText();
      final String type     = child.get( "type" ).asText();
      if ( type.equals( FormItemType.LAYOUT.toString() ) )
      {
        // forEach visits every field value of the layout config node. Only object values that
        // carry their own "name" and "type" are processed, and they are written into the same
        // parent and property set as the layout.
        child.forEach( grandChild -> handleIndexedProperty( grandChild, parent, propertySet ) );
        return parent;
      }

      // An item set with an empty name is not nested; it falls through to the checks below.
      if ( type.equals( FormItemType.FORM_ITEM_SET.toString() ) && !"".equals( nodeName ) )
      {
        ObjectNode itemSetJsonNode = JsonNodeFactory.instance.objectNode();
        // A missing item set in the data writes nothing, and no empty object is added.
        PropertySet itemSet        = propertySet.getSet( nodeName );
        if ( itemSet == null )
        {
          return parent;
        }

        child.forEach( grandChild -> {
          final ObjectNode indexedNode = handleIndexedProperty( grandChild, itemSetJsonNode, itemSet );
          itemSetJsonNode.setAll( indexedNode );
        } );

        parent.set( nodeName, itemSetJsonNode );

        return parent;
      }

      else if ( "Tag".equals( type ) )
      {

        // Tags are written without looking at the "index" flag. Several values become a JSON array
        // of texts, and a single value becomes plain text.
        ImmutableList<Property> tags = propertySet.getProperties( nodeName );
        if ( tags == null || tags.isEmpty() )
        {
          return parent;
        }
        try
        {
          if ( tags.size() > 1 )
          {
            ArrayNode tagsJsonNode = JsonNodeFactory.instance.arrayNode();
            tags.forEach( tag -> tagsJsonNode.add( new TextNode( tag.getValue().toString() ) ) );
            parent.set( nodeName, tagsJsonNode );
            return parent;
          }
          else
          {
            // A single tag whose value is null writes nothing.
            if(!propertySet.getProperty( nodeName ).hasNullValue()) {
              parent.set(nodeName, new TextNode(propertySet.getProperty(nodeName).getValue().toString()));
            }
            return parent;
          }
        }
        catch ( Exception e )
        {
          LOG.warn( "Exception while getting tags {}", e );
          return parent;
        }
      }

      // A missing "index" counts as false, so the field is left out unless it is indexed
      // explicitly.
      final Boolean index = child.get( "index" ) != null ? child.get( "index" ).asBoolean() : false;
      if ( !index )
      {
        return parent;
      }

      Property property = null;
      try
      {
        property = propertySet.getProperty( nodeName );
        if (property == null ) {
          return parent;
        }
      }
      catch ( Exception e )
      {
        return parent;
      }

      final ValueType valueType = property.getType();

      // Properties whose value is null are left out entirely rather than written as empty text.
      if ( property.getValue().isNull() )
      {
        return parent;
      }

      final Value value = property.getValue();

      // A reference property with several occurrences becomes an array. Each element is the
      // expanded related content when "expand" is true, otherwise the referenced id as text.
      if ( ValueTypes.REFERENCE.equals( valueType ) )
      {
        final ImmutableList<Property> referenceProperties = propertySet.getProperties( nodeName );

        if ( referenceProperties.size() > 1 )
        {
          final ArrayNode referenceArrayNode = JsonNodeFactory.instance.arrayNode();
          referenceProperties.forEach( referenceProperty -> {
            final JsonNode referenceNode = handleReference( child, referenceProperty.getValue() );
            if ( referenceNode == null )
            {
              referenceArrayNode.add( new TextNode( referenceProperty.getValue().toString() ) );
            }
            else
            {
              referenceArrayNode.add( referenceNode );
            }
          } );

          parent.set( nodeName, referenceArrayNode );

          return parent;
        }
        else
        {
          // With "expand" absent or false, handleReference returns null, and the id text is
          // written, as in the multi-reference branch.
          final JsonNode referenceNode = handleReference( child, property.getValue() );
          parent.set( nodeName, referenceNode != null ? referenceNode : new TextNode( value.toString() ) );

          return parent;
        }
      }
      else if ( ValueTypes.STRING.equals( valueType ) )
      {
        // Strings and all other value types are written the same way, as the text of the value.
        parent.set( nodeName, new TextNode( value.toString() ) );

        return parent;
      }
      else
      {
        parent.set( nodeName, new TextNode( value.toString() ) );

        return parent;
      }
    }
    catch ( Exception e )
    {
      LOG.warn( "Exception {}", e );
    }

    return parent;
  }

  /**
   * Returns null unless the config node sets "expand" to true; callers then write the raw id
   * instead.
   */
  private JsonNode handleReference( final JsonNode child, final Value value )
  {
    final Boolean expand = child.get( "expand" ) != null ? child.get( "expand" ).asBoolean() : false;
    if ( expand )
    {
      final Content relatedContent = getContentFromId( value );

      return getExpandedRelatedContent( relatedContent );
    }
    return null;
  }

  /**
   * Describes a referenced content with the same three config sections a push uses. The
   * content-type section must hold an entry for the related content's type; otherwise the failure
   * reaches the catch in handleIndexedProperty and nothing is written for that property.
   */
  private JsonNode getExpandedRelatedContent( final Content content )
  {
    final ObjectNode expandedNode           = JsonNodeFactory.instance.objectNode();
    final JsonNode   indexConfig            = getRiverseIndexConfig();
    final JsonNode   commonPropertiesConfig = indexConfig.get( "commonPropertiesConfig" );
    getCommonPropertiesConfig( commonPropertiesConfig, content, expandedNode );
    final JsonNode additionalCommonPropertiesConfig = indexConfig.get( "additionalCommonPropertiesConfig" );
    getAdditionalCommonPropertiesConfig( additionalCommonPropertiesConfig, content, expandedNode );
    final JsonNode contenttypePropertiesConfig =
      indexConfig.get( "contenttypePropertiesConfig" ).get( content.getType().toString() );
    getContenttypePropertiesConfig( contenttypePropertiesConfig, content, expandedNode );

    return expandedNode;
  }

  /**
   * The reference value's text is used as a content id and read on draft through the elevated
   * context; a missing target throws to the caller.
   */
  private Content getContentFromId( final Value id )
  {
    final String       refId     = id.toString();
    final ContentId    contentId = ContentId.from( Reference.from( refId ) );
    return contentServiceGetById( contentId );
  }

  private void handlePropertySetProperty( JsonNode indexConfig,
                                          Property propertySetProperty,
                                          Content content )
  {

  }

  private void handleReferenceProperty( JsonNode indexConfig,
                                        Property referenceProperty,
                                        Content content )
  {

  }

  private void handleStringProperty( JsonNode indexConfig, Property property, Content content )
  {
    String targetKey = getTargetKey( indexConfig, property.getName() );
    if ( targetKey == null )
    {
      return;
    }

  }

  /**
   * Example: for sourceKey "displayName" and config {"displayName": {"index": true, "indexName":
   * "title"}}, the result is "title". With indexName absent or "", it is "displayName". With index
   * false or missing, or no such key, it is null. findValue also searches nested nodes, so the
   * first match anywhere in the tree is used.
   */
  private String getTargetKey( JsonNode commonPropertiesConfig, String sourceKey )
  {
    JsonNode jsonNode =  commonPropertiesConfig.findValue( sourceKey );
    if( jsonNode == null) {
      return null;
    }

    BooleanNode index = (BooleanNode) jsonNode.findValue( "index" );

    if(index == null || ! index.booleanValue())
    {
      return null;
    }

    String targetKey = sourceKey;

    JsonNode indexName = jsonNode.findValue( "indexName" );
    if( indexName != null && ! indexName.textValue().isEmpty())
    {
      targetKey = indexName.textValue();
    }

    return targetKey;
  }

  /**
   * Builds the PUSH contract from the pushed content. A failed content lookup throws out of this
   * method and is logged per node by onEvent.
   */
  private void handleNodePushed( final Event event, final Map<Object, Object> data )
  {
    NodeId nodeId = getNodeId( data );
    nodeServiceGetById( nodeId );
    ContentId contentId = getContentId ( data );
    Content      content = contentServiceGetById( contentId );
    ContentTypeName contentTypeName = content.getType();
    
    LOG.info( "PUSHED {}", nodeId.toString() );

    JsonNode indexConfig               = getRiverseIndexConfig();

    JsonNode eventsConfig               = indexConfig.get( "eventsConfig" );
    JsonNode additionalCommonPropertiesConfig = indexConfig.get( "additionalCommonPropertiesConfig" );
    
    JsonNode eventConfig                = eventsConfig
        .get( event.getType() );
    JsonNode contractMappings           = eventConfig.get( "contractMappings" );
    
    ObjectNode contractNode               = (ObjectNode) eventConfig.get( "contract" );
    ObjectNode contentNode                = JsonNodeFactory.instance.objectNode();

    // contractMappings here is a list of section names, e.g. ["commonPropertiesConfig",
    // "contenttypePropertiesConfig"], applied in list order. A later section can overwrite keys an
    // earlier one wrote. If it is not an array, the contract is sent with an empty "content".
    if ( contractMappings.isArray() ) {
      contractMappings.forEach( contractMapping -> {
        TextNode textNode = (TextNode)contractMapping;
        if ( "commonPropertiesConfig".equals(textNode.asText()) ) {
              JsonNode commonPropertiesConfig = indexConfig.get(textNode.asText());
              getCommonPropertiesConfig( commonPropertiesConfig,content, contentNode );
        }
        if ( "additionalCommonPropertiesConfig".equals(textNode.asText()) ) {
              getAdditionalCommonPropertiesConfig( additionalCommonPropertiesConfig,content, contentNode );
        }
        if ( "contenttypePropertiesConfig".equals(textNode.asText() )) {
          try {
            // Looks up the section for this content's type, e.g. its entry under "portal:page". A
            // missing type or a failure inside is logged, and the remaining sections are still
            // applied.
            JsonNode contenttypePropertiesConfig  = indexConfig.get(textNode.asText()).get(contentTypeName.toString());
            getContenttypePropertiesConfig(contenttypePropertiesConfig,   content,   contentNode);
          } catch (Exception e) {
            LOG.error("Exception {}",e);
          }
        }
      } );
    }
   
    contractNode.set("content", contentNode);

    writeToMsQueue("PUSH", nodeId, contractNode);

  }

  /**
   * Returns null when the config is not valid JSON, and callers dereference the result directly.
   */
  private JsonNode getRiverseIndexConfig()
  {
    JsonNode indexConfig = null;
    try
    {
      indexConfig = riverseIndexConfig.getIndexConfigJsonNode();
    }
    catch ( IOException ioe )
    {      
      LOG.warn( "No index config. Exception {}", ioe );
    }

    return indexConfig;
  }

  /**
   * Writes the contract to <xp.home>/data/export/riverse-events/<nodeId>.json, creating the
   * directory first when needed. A later write for the same node id replaces the file, and write
   * errors are only logged.
   */
  private void writeContractJsonToDisk( NodeId nodeId, ObjectNode riverseNode )
  {
    String        path      = System.getProperty("xp.home") + File.separator + "data";
    path = path + File.separator + "export" + File.separator + "riverse-events";
    File          customDir = new File( path );
    if ( !customDir.exists() )
    {
      if ( customDir.mkdirs() )
      {
        System.out.println( customDir + " was created" );
      }
      else
      {
        System.out.println( customDir + " was not created" );
      }
    }

    try
    {
      File file = new File( customDir.getPath() +
                              File.separator +
                              nodeId + ".json" );
      try ( BufferedWriter writer = Files.newBufferedWriter( file.toPath() ) )
      {
        writer.write( riverseNode.toString() );
      }
    }
    catch ( IOException ioe )
    {
      LOG.error( "Exception when writing json to disk" );
    }

  }

  /**
   * Returns language codes only; for example, no content language and a site locale nb_NO yields
   * "nb".
   */
  private String getContentLanguageWithFallbackToSiteLanguage( Locale siteLanguage, Locale contentLanguage )
  {
    if ( siteLanguage == null && contentLanguage == null )
    {
      return "";
    }
    return contentLanguage == null ? siteLanguage.getLanguage() : contentLanguage.getLanguage();
  }

  /**
   * Serializes the content the way the content script library maps it, and returns the generator's
   * root.
   */
  private JsonNode getJsonNodeFromContent( Content content )
  {
    ContentMapper  contentMapper  = convert( content );
    JsonMapGenerator jsonMapGenerator = new JsonMapGenerator();

    contentMapper.serialize( jsonMapGenerator );
    return (JsonNode) jsonMapGenerator.getRoot();
  }

  private void handleNodeCreated( final Event event, final Map<Object, Object> data )
  {
  }

  private void handleNodeUpdated( final Event event, final Map<Object, Object> data )
  {
  }

  private void handleNodeDuplicated( final Event event, final Map<Object, Object> data )
  {
  }

  private void handleNodeRenamed( final Event event, final Map<Object, Object> data )
  {
  }

  private ContentMapper convert( Content content )
  {
    return new ContentMapper( content );
  }

  /**
   * A missing key makes map.get return null, so toString then throws a NullPointerException.
   */
  private String getDataProperty( final Map<Object, Object> map, final String property )
  {
    return map.get( property ).toString();
  }

  /**
   * Reads the same "id" entry as getContentId; the node id text is used directly as the content
   * id.
   */
  protected NodeId getNodeId( final Map<Object, Object> map )
  {
    return NodeId.from( map.get( ID ).toString() );
  }

  protected ContentId getContentId( final Map<Object, Object> map )
  {
    return ContentId.from( map.get( ID ).toString() );
  }

  /**
   * Wraps every parsing failure in an IllegalArgumentException, including a missing "nodes" value
   * (an empty Optional's get throws) and wrong element types.
   */
  @SuppressWarnings("unchecked")
  List<Map<Object, Object>> getAffectedNodes( final Event event )
  {
    try
    {
      final Optional<List> nodesList = event.getValueAs( List.class, "nodes" );
      return doGetValueMap( nodesList.get() );
    }
    catch ( final Exception e )
    {
      throw new IllegalArgumentException( "Unexpected format on event, expected 'nodes'-list", e );
    }
  }

  /**
   * Parsing is all or nothing: a single non-map element fails the whole list, so no node of that
   * event is handled.
   */
  private List<Map<Object, Object>> doGetValueMap( final List<Object> nodesList )
  {
    final List<Map<Object, Object>> mapList = Lists.newArrayList();
    for ( final Object listItem : nodesList )
    {
      if ( listItem instanceof Map )
      {
        mapList.add( (Map<Object, Object>) listItem );
      }
      else
      {
        throw new IllegalArgumentException(
          "Unexpected format on event, expected nodes-list do be list of Map<String, String>" );
      }
    }

    return mapList;
  }

  /**
   * Injected by the OSGi runtime; every content lookup in this class goes through this service.
   */
  @org.osgi.service.component.annotations.Reference
  public void setContentService( final ContentService service )
  {
    this.contentService = service;
  }

  @org.osgi.service.component.annotations.Reference
  public void setNodeService( final NodeService nodeService )
  {
    this.nodeService = nodeService;
  }

  /**
   * Runs the callable inside the given context and returns its result; exceptions from the
   * callable reach the caller.
   */
  private <T> T runAs( Context context, Callable<T> runnable )
  {
    return context.callWith( runnable );
  }

  /**
   * Copies the current context but replaces its identity with the anonymous user holding the
   * content-manager-admin role, and pins it to the draft branch of the content repository. Every
   * lookup here therefore reads draft, whatever branch the event came from.
   */
  private Context elevatedContext()
  {
    return ContextBuilder.from( ContextAccessor.current() ).
      authInfo( AuthenticationInfo.create().principals( RoleKeys.CONTENT_MANAGER_ADMIN ).user( User.ANONYMOUS ).build()
      ).
        branch( ContentConstants.BRANCH_DRAFT ).
        repositoryId( ContentConstants.CONTENT_REPO.getId() ).
      build();
  }

  private boolean contentServiceContentExists( ContentId contentId) {
    return runAs( elevatedContext(), () -> contentService.contentExists( contentId) );
  }

  private Content contentServiceGetById( ContentId contentId) {
    return runAs( elevatedContext(), () -> contentService.getById( contentId) );
  }

  /**
   * Finds the nearest site of the content and returns its language, or null when there is no site
   * or the site has no language set.
   */
  private Locale contentServiceGetLanguage(Content content)
  {
    return runAs(elevatedContext(), () -> {
      Site site = contentService.getNearestSite(content.getId());
      return site != null ? site.getLanguage() : null;
    } );
  }

  private Node nodeServiceGetById( NodeId nodeId) {
    return runAs(elevatedContext(), () -> nodeService.getById(nodeId) );
  }
}
