/*
 * Admin-only REST endpoints that read and overwrite a JSON index config file, and a holder for an
 * MSMQ queue name and a get-by-key URL taken from OSGi configuration. The constructor gives the
 * static path a default under the home directory, and activate then replaces all three static
 * values from the configuration and seeds the index file from a bundled resource if it is absent.
 * GET returns the file as pretty-printed JSON, or a plain message when the file is missing. POST
 * overwrites the file only when it already exists.
 */
package talvoza.app.riverse;

import com.enonic.xp.home.HomeDir;
import com.enonic.xp.jaxrs.JaxRsComponent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.io.FileUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("admin/rest/riverse")
@RolesAllowed( "system.admin" )
@Component( immediate = true, configurationPid = "talvoza.app.riverse" )
public class RiverseIndexConfig implements JaxRsComponent {

    private static final String INDEXCONFIG_ERROR_MSG = "Index config not found.";

    private static final String INDEXCONFIG_SAVED_MSG = "New index config successfully saved.";

    private static final String RIVERSE_INDEXCONFIG_PROPERTY_KEY = "talvoza.app.riverse.indexConfig";

    private static final String RIVERSE_MSMQ_FULLNAME_PROPERTY_KEY = "talvoza.app.riverse.MSMQFullName";

    private static final String RIVERSE_GET_BY_KEY_URL = "talvoza.app.riverse.getByKeyUrl";

    /**
     * Static, so values set by activate are shared by every instance and read by the public
     * getters.
     */
    private static String indexConfigPathValue;

    private static String msmqFullName;

    private static String getByKeyUrl;

    private final String environment;

    private String environmentPrefix;

    public RiverseIndexConfig() {

        // With ENVIRONMENT=prod the prefix is "prod_", so prod_talvoza.app.riverse.indexConfig is
        // looked up before talvoza.app.riverse.indexConfig.
        this.environment = System.getenv("ENVIRONMENT");
        this.environmentPrefix = "";

        // Only the first construction sets this, giving a usable path before activate has run.
        if(indexConfigPathValue == null){
            indexConfigPathValue = getDefaultIndexConfigPathValue();
        }

        if(environment != null && !"".equals(environment)){
            this.environmentPrefix = environment + "_" ;
        }
    }

    Logger LOG = LoggerFactory.getLogger( this.getClass() );

    @Activate
    public void activate( final Map<String, String> props )
    {
        createDefaultConfigFileIfNotPresent();
        msmqFullName =  getConfigProperty(props, RIVERSE_MSMQ_FULLNAME_PROPERTY_KEY);
        getByKeyUrl =  getConfigProperty(props, RIVERSE_GET_BY_KEY_URL);
        // If neither the prefixed nor the plain key is set, the default under the home directory is used.
        indexConfigPathValue = getConfigProperty(props, RIVERSE_INDEXCONFIG_PROPERTY_KEY);

        if(msmqFullName != null) {
            msmqFullName = msmqFullName.trim();
        }
        else {
            // Fallback used when neither the prefixed nor the plain key is configured.
            msmqFullName = "DIRECT=OS:127.0.0.1\\private$\\enonic";
        }

        if(indexConfigPathValue != null){
            indexConfigPathValue = indexConfigPathValue.trim();
        }
        else {
            indexConfigPathValue = getDefaultIndexConfigPathValue();
        }
        // The path is resolved only after trimming and defaulting, so the seeded file lands at the
        // final configured location.
        try {
            java.nio.file.Path indexConfigPath = getIndexConfigPath();
            createDefaultIndexFile(indexConfigPath);
        } catch (IOException ioe) {
            LOG.error("Failed to create default index config {}", indexConfigPathValue);
        }
    }

    // An environment-prefixed key takes precedence over the plain key
    private String getConfigProperty(Map<String, String> props, String propertyName) {
        // With an empty prefix both lookups use the same key, so the second lookup returns the
        // same null.
        String property = props.get( environmentPrefix + propertyName);

        if(property == null) {
            property = props.get(propertyName);
            if(property == null) {
                // Callers in activate replace null with defaults for the queue name and index
                // path, while getByKeyUrl stays null.
                LOG.warn("property is null in in RiverseIndexConfig.getConfigProperty({}). Returning null", propertyName);
                return null;
            }
            return property;
        }
        else {
            return property;
        }
    }

    private void createDefaultConfigFileIfNotPresent() {
        try {
            java.nio.file.Path configPath = Paths.get(HomeDir.get().toString() + "/config/talvoza.app.riverse.cfg");
            if(Files.exists(configPath)) {
                return;
            }
            // A relative resource name is resolved against this class's package.
            try (InputStream defaultConfigIs = this.getClass().getResourceAsStream("talvoza.app.riverse.cfg")) {
                Files.copy(defaultConfigIs, configPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
        }
    }

    @GET
    @Path("getindexconfig")
    @Produces("application/json")
    public String getIndexConfig() throws IOException {

        // When the file is missing the body is the bare message text, not a quoted JSON string,
        // despite the JSON media type.
        IndexConfigResult indexConfigResult = getIndexConfigFromFile();

        return getJsonResponseFromIndexConfigResult(indexConfigResult);
    }

    /**
     * Throws IOException when the file content is not valid JSON. Without a file, the message is
     * returned as a text node.
     */
    public JsonNode getIndexConfigJsonNode() throws IOException {
        IndexConfigResult indexConfigResult = getIndexConfigFromFile();
        return getIndexConfigJsonNode(indexConfigResult);
    }

    public String getMsmqFullName() { return msmqFullName; }

    public String getGetByKeyUrl() { return getByKeyUrl; }

    /**
     * Content is parsed and re-serialized with indentation; otherwise the stored message is
     * returned as is, and the callers shown always supply one of the two.
     */
    private String getJsonResponseFromIndexConfigResult(IndexConfigResult indexConfigResult) throws JsonProcessingException, IOException {
        String response = "";
        if(indexConfigResult.indexConfig != null) {
            JsonNode jsonNode = getIndexConfigJsonNode(indexConfigResult);
            ObjectMapper mapper = new ObjectMapper();
            response = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
        }
        else {
            response = indexConfigResult.responseMessage;
        }
        return response;
    }

    private JsonNode getIndexConfigJsonNode(IndexConfigResult indexConfigResult) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Fills in the default message on the result object itself when both fields are null, so
        // later readers of that result see it too.
        if(indexConfigResult.indexConfig == null) {
            if(indexConfigResult.responseMessage == null) {
                indexConfigResult.responseMessage = INDEXCONFIG_ERROR_MSG;
            }
            return TextNode.valueOf(indexConfigResult.responseMessage);
        }
        // Content that is not valid JSON makes readTree throw, and the error reaches the REST
        // caller.
        return mapper.readTree(indexConfigResult.indexConfig);
    }

    @POST
    @Path("postindexconfig")
    @Consumes("application/json")
    public String postIndexConfig(String params) throws IOException {

        java.nio.file.Path indexConfigPath = getIndexConfigPath();
        // The file is never created here; a missing file yields the not-found message and nothing
        // is written.
        if(!isIndexConfigPathValid(indexConfigPath)) {
            return getJsonResponseFromIndexConfigResult(new IndexConfigResult(null, INDEXCONFIG_ERROR_MSG));
        }

        // The request body is stored verbatim without being parsed as JSON, and the charset is the
        // platform default.
        FileUtils.writeStringToFile(indexConfigPath.toFile(), params);
        return getJsonResponseFromIndexConfigResult(new IndexConfigResult(null, INDEXCONFIG_SAVED_MSG));
    }

    private IndexConfigResult getIndexConfigFromFile() throws IOException {
        java.nio.file.Path indexConfigPath = getIndexConfigPath();
        if(!isIndexConfigPathValid(indexConfigPath)) {
            return new IndexConfigResult(null, INDEXCONFIG_ERROR_MSG);
        }

        // Read with the platform default charset. An empty file is replaced by the bundled default.
        String indexConfig = new String(Files.readAllBytes(indexConfigPath));

        // An empty file is deleted first so that createDefaultIndexFile, which copies only to a
        // missing path, refills it from the bundled default.
        if("".equals(indexConfig)) {
            Files.delete(indexConfigPath);
            createDefaultIndexFile(indexConfigPath);
            indexConfig = new String(Files.readAllBytes(indexConfigPath));
        }

        return new IndexConfigResult(indexConfig, null);
    }

    /**
     * Copies the bundled default only when nothing exists at the path; a missing parent directory
     * makes Files.copy throw, which activate logs.
     */
    private void createDefaultIndexFile(java.nio.file.Path indexConfigPath) throws IOException {
        if(!Files.exists(indexConfigPath)) {
            if(!isIndexConfigPathValid(indexConfigPath)) {
                try (InputStream defaultIndexConfigIs = RiverseIndexConfig.class.getResourceAsStream("talvoza.app.riverse.indexconfig.json")) {
                    Files.copy(defaultIndexConfigIs,indexConfigPath);
                }
            }
        }
    }

    private boolean isIndexConfigPathValid(java.nio.file.Path indexConfigPath) {
        // A null path counts as invalid, which keeps callers from passing null to
        // Files.readAllBytes or FileUtils.
        if(indexConfigPath == null || !Files.exists(indexConfigPath)) {
            return false;
        }
        return true;
    }

    private static String getDefaultIndexConfigPathValue() {
        return HomeDir.get().toString() + "/config/talvoza.app.riverse.indexconfig.json";
    }

    private java.nio.file.Path getIndexConfigPath() {
        // A relative value resolves against the process working directory.
        return indexConfigPathValue != null ? Paths.get(indexConfigPathValue) : null;
    }

    /**
     * Carries either the file content or a message for the response; the outer class reads and
     * sets its fields directly.
     */
    public class IndexConfigResult {
        private String indexConfig;
        private String responseMessage;

        public IndexConfigResult(String indexConfig, String responseMessage) {
            this.indexConfig = indexConfig;
            this.responseMessage = responseMessage;
        }

        public String getIndexConfig() {
            return this.indexConfig;
        }

        public String getResponseMessage() {
            return this.responseMessage;
        }
    }
}
