package com.peltetec.ws.integration.profserv.commons.sample.autoaction;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomTaskAutomaticAction;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSMetaDataNode;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.ais.WSSystemPropertyKey;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.linguistic.WSFilterConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Will set the filter configuration based on a name taken from a properties
 * file with the key having the root element name.
 */
public class DynamicFilterConfiguration extends WSCustomTaskAutomaticAction {
    /**
     * Loaded on the first lookup and kept for the life of this instance. Later edits to the
     * mapping file are not reread by it.
     */
    private Properties filterMapProps = null;

    private static final Logger log = Logger.getLogger(DynamicFilterConfiguration.class);

    public WSActionResult execute(WSContext context, WSAssetTask task) {
        try {
            // The path is lower-cased before the extension is taken, so the "supportedExtensions"
            // entries must be lower case to match.
            boolean isSupportedFileType = lookupConfigList(context, "supportedExtensions").
                    contains(FileUtils.getExtension(task.getSourcePath().toLowerCase()));

            // for XML we need to identify the type and assign to a specific filter configuration
            if (isSupportedFileType) {
                // look up the root element name for the target XML
                String rootElementName = getRootElementName(task);

                // lookup the configuration name in the filter map properties file
                String filterConfigName = lookupConfig(context, "root.name." + rootElementName);

                // With no mapping, the target keeps its current filter configuration and the
                // action still ends in "Done".
                if (filterConfigName == null) {
                    return new WSActionResult("Done", "Not specified; using default configuration.");
                }

                // get the assigned file type to get the filter name
                WSFilterConfiguration filter =
                        context.getMimeTypeManager().getType(task.getSourceAisNode()).getFilterConfiguration();

                // get the actual configuration
                WSFilterConfiguration actualConfiguration =
                        context.getLinguisticManager().getFilterConfiguration(filter.getFilterName(), filterConfigName);

                // The name must exist for that filter. Otherwise "Error" is returned and the
                // target is left unchanged.
                if(actualConfiguration == null) {
                    return new WSActionResult("Error", "Invalid configuration name :" + filterConfigName);
                }

                // set filter configuration
                WSMetaDataNode targetMetadataNode = context.getAisManager().getMetaDataNode(task.getTargetPath());
                // Written to the target path's metadata, not to the source node.
                targetMetadataNode.setProperty(WSSystemPropertyKey.FILTER_CONFIGURATION, actualConfiguration);
                return new WSActionResult("Done", "Set configuration to '" + filterConfigName + "'");
            } else {
                return new WSActionResult("Done", "Non-supported file type");
            }
        } catch (WSAisException e) {
            log.error("Internal AIS error", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.error("Internal IO error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Look up a comma separated list of items corresponding to the passed key
     * name.
     *
     * @see #lookupConfig(com.peltetec.wssdk.WSContext, String)
     * @param context the profserv context
     * @param key the key to look up
     * @return the found list of values
     * @throws WSAisException if there's an error looking up the properties.
     * @throws IOException if there's an error reading the properties.
     */
    private List<String> lookupConfigList(WSContext context, String key) throws WSAisException, IOException {
        // Splits the comma separated value stored under the key into a list.
        return CollectionUtils.csvToList(lookupConfig(context, key));
    }

    /**
     * Fetch the configuration properties if not already loaded and a single
     * value corresponding to the passed key name
     *
     * @param context the profserv context
     * @param key the key name to lookup
     * @return the found value
     * @throws WSAisException if there's an error reading the properties
     * @throws IOException if there's an error reading the properties
     */
    private String lookupConfig(WSContext context, String key) throws WSAisException, IOException {
        // The mapping file is read once from AIS. Properties.get returns null for a key that is
        // absent.
        if (filterMapProps == null) {
            filterMapProps = new Properties();
            WSNode filterMapNode = context.getAisManager().getNode("/Customization/filter_mapping.properties");
            // Loaded through the node's reader, so the characters come from the node rather than
            // ISO-8859-1 stream decoding.
            Reader reader = filterMapNode.getReader();
            filterMapProps.load(reader);
            FileUtils.close(reader);
        }
        return (String)filterMapProps.get(key);
    }

    /**
     * Get the root element name simply by reading the first XML node.
     *
     * @param task the current auto-action task
     * @return the element name
     * @throws WSAisException on any error reading from the AIS Server
     * @throws IOException on any error reading the input stream
     */
    private String getRootElementName(WSAssetTask task) throws WSAisException, IOException {
        // read node data to get root name
        WSNode node = task.getSourceAisNode();
        InputStream is = node.getInputStream();
        String encoding = node.getEncoding();
        // Decoded with the node's own encoding.
        BufferedReader r = new BufferedReader(new InputStreamReader(is, encoding));

        // baddd, improve this
        String line = null;
        String rootElement = null;
        // Line-based scan: the first non-blank line starting with "<" that is not a "<?..."
        // declaration or a "<!..." comment or doctype is taken as the root element.
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if ("".equals(line)) {
                continue;
            }
            if (line.startsWith("<?") || line.startsWith("<!")) {
                // skip <?xml... declarations, comments and the doctype
                continue;
            }
            if (line.startsWith("<")) {
                // Looks like that's our element
                // it can also be one thing and have attributes so...
                int stIdx = 1;
                // The name ends at the first space: "<article id="1">" gives "article".
                int endIdx = line.indexOf(" ");
                // Probably no spaces, so find the end of the node
                // This is a stupid way to do it, we should improve
                if (endIdx < 1) {
                    // Without a space the last character is dropped as the closing bracket:
                    // "<article>" gives "article".
                    endIdx = line.length() - 1;
                }
                // Make sure we handle everything case insensitive, it's just better
                rootElement = line.substring(stIdx, endIdx).toLowerCase();
                break;
            }
        }
        FileUtils.close(r);

        // Also reached when no line starts with "<" before the end of input.
        if (rootElement == null) {
            throw new IOException("Root element detection failed!");
        } else {
            return rootElement;
        }
    }

    public String[] getReturns() {
        return new String[]{"Done", "Error"};
    }

    public String getName() {
        return "Assign Filter Configuration";
    }

    public String getDescription() {
        return "Dynamically selects tridion_filter configuration based on root element of the document";
    }
}
