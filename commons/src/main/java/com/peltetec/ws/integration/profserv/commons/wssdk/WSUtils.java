package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSAisManager;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.linkage.WSLink;
import com.peltetec.wssdk.linkage.WSLinkActivityStatus;
import com.peltetec.wssdk.linkage.WSLinkInheritanceStatus;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSWorkgroup;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectGroup;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Configuration properties File and AIS folder utilities
 */
public class WSUtils {

	private static Category log = Category.getInstance(WSUtils.class.getName());

    /**
     * Get the default location for the web app regardless whether this is a Win OS or Linux etc.
     *
     * @return the default web application directory.
     * @see File
     */

    public static File getWebAppDirectory() {


        // A Unix java.home is an absolute path starting with the separator, while a Windows one
        // starts with a drive letter. This decides whether the rebuilt path gets a leading
        // separator.
        boolean isUnix = System.getProperty("java.home").startsWith(File.separator);

        String filePath = null;
        String seed = "com/peltetec/wssdk/WSContext.class";
        ClassLoader cl = WSContext.class.getClassLoader();
        // The web app directory is taken from where WSContext.class was loaded: every path
        // component before the first "WEB-INF". For example,
        // "/opt/ws/WEB-INF/classes/com/peltetec/wssdk/WSContext.class" gives "/opt/ws/" on Unix,
        // and "/C:/ws/WEB-INF/..." gives "C:\ws\" on Windows.
        String comps[] = cl.getResource(seed).getPath().split("/");
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < comps.length; i++) {
            // Empty components come from the leading slash or from doubled slashes, and are
            // skipped so no extra separators appear.
            if (comps[i].length() != 0) {
                if (comps[i].equals("WEB-INF")) break;
                if (buf.length() > 0 || isUnix) buf.append(File.separator);
                buf.append(comps[i]);

            }
        }
        filePath = buf.toString().trim() + File.separator;

        // The path comes from a URL, so escapes such as "%20" must be decoded back to spaces.
        // URLDecoder also turns "+" into a space. UTF-8 is supported on every Java platform, so
        // the catch below is not reached in practice.
        try {
            return new File(URLDecoder.decode(filePath, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Unexpected error", e);

        }

        return null;
    }

    /**
     * Get the path for the property file. The location is hardcoded to  webapp/WEB-INF/classes/config
     *
     * @return the config directory.
     * @see File
     */

	public static File getConfigDirectory() {

        File webAppDir = getWebAppDirectory();

        try {
            String path = "WEB-INF" + File.separator + "classes" + File.separator + "config" + File.separator;
            return new File(webAppDir, URLDecoder.decode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Unexpected error", e);
        }

        return null;
    }

    /**
     * Stored without a trailing slash and shared by every caller in the process. setConfigPath
     * changes it for all later lookups.
     */
    private static String configPath = "/Customization";

    /**
     * Get Config Node
     *
     * @param context context.
     * @return config node
     * @throws WSAisException
     */
    public static WSNode getConfigNode(WSContext context) throws WSAisException {
        return context.getAisManager().getNode(getConfigNodeName());
    }

    /**
     * Get name for config node
     *
     * @return config node path
     */
    public static String getConfigNodeName() {
        // Adds the single trailing slash that setConfigPath strips, so "/Customization" becomes
        // "/Customization/".
        return configPath + "/";
    }

    /**
     * Updates config node path
     *
     * @param cfgPath string containing config node path
     */
    public static void setConfigPath(String cfgPath) {
        // Only one trailing slash is removed: "/Cfg/" becomes "/Cfg", and "/" becomes "", so the
        // node name is "/". A null argument throws NullPointerException.
        if (cfgPath.endsWith("/")) {
            cfgPath = cfgPath.substring(0, cfgPath.length() - 1);
        }
        configPath = cfgPath;
    }

    /**
     * Get the "AIS" empty config folder
     *
     * @param context the application context
     * @return the "AIS" empty config folder.
     * @see File
     */

    public static File getConfigDirectory(WSContext context) {

        // Without a context there is no AIS, so the web app's WEB-INF/classes/config folder is
        // used.
        if (null == context) {
            return getConfigDirectory();
        }

        try {
            // Wraps the checked WSAisException as unchecked, so callers of this overload need not
            // declare it.
            return getConfigDirectory(context, configPath);
        } catch (Exception e) {
            throw new WSRuntimeException(e);
        }
    }

    /**
     * Retrieves file location of AIS folder to store the properties.
     *
     * @param context    the application context
     * @param configMount AIS mount path for config directory
     * @return File location of AIS folder to store the properties.
     */

    private static File getConfigDirectory(WSContext context, String configMount) throws WSAisException {

        WSAisManager aisManager = context.getAisManager();
        // Falls back to the web app config folder, with a warning, when the mount is missing or
        // has no existing folder on disk. Callers therefore always get a directory unless the
        // fallback itself returns null.
        WSNode configMountNode = aisManager.getNode(configMount);

        if (null == configMountNode) {

            log.warn("AIS configuration mount " + configMount + " does not exist. Use default file system location.");

            return getConfigDirectory();
        }

        File configLocation = configMountNode.getFile();

        if (null == configLocation || !configLocation.exists()) {

            log.warn("File system folder for AIS configuration mount " + configMount + " does not exist. " +
                    "Use default file system location.");

            return getConfigDirectory();
        }

        return configLocation;
    }
    
    public static File getTempDirectory(WSContext context){
    	return context.getConfigurationManager().getTemporaryDirectory();
    }

    /**
     * Returns all values across an attribute across an array of attribute objects
     *
     * @param attribObject   The object that has the attributes assigned to it.
     * @param attributeName The name of the attribute
     * @return All the values of the attribute (the string value of course).
     */

    public static String[] getAllValues(WSAttributable[] attribObject, String attributeName) {
        List<String> retValues = new ArrayList<String>();

        for (int x = 0; x < attribObject.length; x++) {
            // One entry per object, in array order; entries can be null if the attribute is unset.
            retValues.add(attribObject[x].getAttribute(attributeName));
        }

        return retValues.toArray(new String[retValues.size()]);
    }

    /**
     * Check to see if all attributes are the same across an attribute across an array of attribute objects
     *
     * @param attribObject   The object that has the attributes assigned to it.
     * @param attributeName The name of the attribute
     * @return <p>true</p> if all attribute values are the same, <p>false</p> otherwise.
     */

    public static boolean checkAllAttributesEqual(WSAttributable[] attribObject, String attributeName) {
        // A null value never becomes the comparison base, so the result depends on order. [null,
        // "a"] gives true, ["a", null] gives false, and an empty array gives true.
        String lastAttribute = null;

        for (int x = 0; x < attribObject.length; x++) {
            String currentAttribute = attribObject[x].getAttribute(attributeName);
            if (lastAttribute != null && !lastAttribute.equals(currentAttribute)) {
                return false;
            }
            lastAttribute = currentAttribute;
        }

        return true;
    }

    /**
     * Gets the user object by id
     *
     * @param context The CAP context
     * @param userId   The userId to get the user for
     * @return The user object for the user id
     * @throws IllegalArgumentException occurrs if the user doesnt exist
     */

    public static WSUser getUser(WSContext context, int userId) throws IllegalArgumentException {
        return getUser(context, userId + "");
    }

    /**
     * Retrieves user object by user name
     *
     * @param context       The CAP context
     * @param userName   The userName to get the user for
     * @return The user object for the user name
     * @throws IllegalArgumentException occurrs if the user doesnt exist
     */

    public static WSUser getUser(WSContext context, String userName) throws IllegalArgumentException {
        // "-1" means "no user" and returns null instead of throwing. This also covers
        // getUser(context, -1).
        if ("-1".equals(userName)) return null;
        WSUser newUser = null;

        // The name lookup runs before the id lookup. A numeric string such as "42" matches a user
        // named "42" before user id 42.
        newUser = context.getUserManager().getUser(userName);

        if (newUser == null) {
            try {
                // A non-numeric name that is not found ends here and falls through to the
                // IllegalArgumentException below.
                newUser = context.getUserManager().getUser(Integer.parseInt(userName));
            } catch (NumberFormatException nfe) {
                // do nothing.
            }
        }

        if (newUser == null) throw new IllegalArgumentException("The user: " + userName + " does not exist!");

        return newUser;
    }

    /**
     * Compares user objects array to get valid users for the array
     *
     * @param users       user objects array
     * @param locale    The locale string to validate against
     * @return WSUser array object contiaining valid users
     */

    public static WSUser[] getValidUsers(WSUser[] users, WSLocale locale) {
        List tmpUsers = new ArrayList();
        for (int x = 0; x < users.length; x++) {
            // A null workgroup means only the locale is checked.
            if (validateUser(users[x], locale, null)) {
                tmpUsers.add(users[x]);
            }
        }

        return (WSUser[]) tmpUsers.toArray(new WSUser[tmpUsers.size()]);

    }

    /**
     * Compares user objects array to get valid users for the target list
     *
     * @param users       The users to compare
     * @param locale    The locale string to validate against
     * @param workgroup The users workgroup string to validate against
     * @return WSUser array object contiaining valid users
     */

    public static WSUser[] getValidUsers(WSUser[] users, WSLocale locale, WSWorkgroup workgroup) {
        List tmpUsers = new ArrayList();
        for (int x = 0; x < users.length; x++) {
            if (validateUser(users[x], locale, workgroup)) {
                tmpUsers.add(users[x]);
            }
        }

        return (WSUser[]) tmpUsers.toArray(new WSUser[tmpUsers.size()]);

    }

    /**
     * Compares user objects array to get valid users for the target list
     *
     * @param users       The users to compare
     * @param locale    The locale string to validate against
     * @param workgroup The users workgroup string to validate against
     * @param role      The users role string to validate against
     * @return WSUser array object contiaining valid users
     */

    public static WSUser[] getValidUsers(WSUser[] users, WSLocale locale, WSWorkgroup workgroup, WSRole role) {
        List tmpUsers = new ArrayList();
        for (int x = 0; x < users.length; x++) {
            if (validateUser(users[x], locale, workgroup, role)) {
                tmpUsers.add(users[x]);
            }
        }

        return (WSUser[]) tmpUsers.toArray(new WSUser[tmpUsers.size()]);

    }

    /**
     * Validates a user against a locale
     *
     * @param user      The user to be validated
     * @param locale    The locale string to validate against
     * @return true if the user is appropriate for that locale else false
     */

    public static boolean validateUser(WSUser user, WSLocale locale) {
        return validateUser(user, locale, null, null);
    }

    /**
     * Validates a user against a workgroup
     *
     * @param user      The user to be validated
     * @param workgroup The users workgroup string to validate against
     * @return true if the user is appropriate for that locale, workgroup else false
     */

    public static boolean validateUser(WSUser user, WSLocale locale, WSWorkgroup workgroup) {
        return validateUser(user, locale, workgroup, null);
    }

    /**
     * Validates a user against a worgroup/locale
     *
     * @param user      The user to be validated
     * @param locale    The locale string to validate against
     * @param workgroup The users workgroup string to validate against
     * @param role      The users role string to validate against
     * @return true if the user is appropriate for that locale, workgroup and role else false
     */

    public static boolean validateUser(WSUser user, WSLocale locale, WSWorkgroup workgroup, WSRole role) {
        // Each null criterion is ignored, so with all three null every user passes. Membership
        // uses equals on the arrays the user returns.
        if (locale != null && !Arrays.asList(user.getLocales()).contains(locale)) return false;
        if (workgroup != null && !Arrays.asList(user.getWorkgroups()).contains(workgroup)) return false;
        if (role != null && !Arrays.asList(user.getRoles()).contains(role)) return false;
        return true;
    }

    /************************ Role retrieval ******************************/
    /**
     * gets a role object for a role
     *
     * @param context     The CAP context
     * @param roleName    The role name or id to get the role for
     * @return The role object for the role, or null if it does not exist
     */

    public static WSRole getRole(WSContext context, String roleName) {
        // Unlike getUser, an unknown role returns null rather than throwing. The name is tried
        // first, then the numeric id.
        WSRole retRole = null;
        retRole = context.getUserManager().getRole(roleName);

        if (retRole == null) {
            try {
                retRole = context.getUserManager().getRole(Integer.parseInt(roleName));
            } catch (NumberFormatException nfe) {
                // do nothing
            }
        }

        return retRole;
    }

    /************************ Locale retrieval ******************************/
    /**
     * gets a locale object for a locale
     *
     * @param context   The CAP context
     * @param locale    The locale string object to check for
     * @return A locale object for the locale string
     */

    public static WSLocale[] getLocales(WSContext context, String[] locale) {
        // Unknown names or ids are dropped silently, so the result can be shorter than the input;
        // the order of found locales is kept.
        List tmpLocales = new ArrayList();
        for (int x = 0; x < locale.length; x++) {
            WSLocale tmpLocale = null;
            tmpLocale = context.getUserManager().getLocale(locale[x]);
            if (tmpLocale == null) {
                try {
                    tmpLocale = context.getUserManager().getLocale(Integer.parseInt(locale[x]));
                } catch (NumberFormatException nfe) {
                    // do nothing
                }
            }
            if (tmpLocale != null) {
                tmpLocales.add(tmpLocale);
            }
        }

        return (WSLocale[]) tmpLocales.toArray(new WSLocale[tmpLocales.size()]);
    }

    /**
     * Determines all the locales for a project group
     *
     * @param projectGroup The projectGroup to search
     * @return All the locales that already have projects in this project group
     */

    public static WSLocale[] getExistingProjectLocales(WSProjectGroup projectGroup) {
        WSProject[] projects = projectGroup.getProjects();
        // One entry per project, in project order, so duplicates are kept when several projects
        // share a target locale.
        WSLocale[] existingLocales = new WSLocale[projects.length];
        for (int i = 0; i < projects.length; i++) {
            existingLocales[i] = projects[i].getTargetLocale();
        }

        return existingLocales;
    }

    /**
     * Determines all the locales for an assets task
     *
     * @param context      The CAP context
     * @param task         The asset task to search
     * @return All the locales that have targets across this asset task
     * @throws com.peltetec.wssdk.ais.WSAisException
     *          occurrs through the LinkActivity
     */

    public static WSLocale[] getValidProjectLocales(WSContext context, WSAssetTask task) throws WSAisException {
        // Only active links count, whether set explicitly on the node or inherited from a parent.
        WSLink[] links = context.getLinkManager().getLinksBySource(task.getSourceAisNode(),
                new WSLinkActivityStatus[]{WSLinkActivityStatus.ACTIVE},
                new WSLinkInheritanceStatus[]
                        {WSLinkInheritanceStatus.EXPLICIT, WSLinkInheritanceStatus.INHERITED});

        // The HashSet removes duplicate locales across links, so the returned order is not
        // defined.
        Collection localeHolder = new HashSet();
        for (int x = 0; x < links.length; x++) {
            WSLocale locale = WSAisUtils.getSafeLocale(context, links[x].getTargetPath());
            // Target paths that do not resolve to a locale are skipped.
            if (locale != null) localeHolder.add(locale);
        }

        return (WSLocale[]) localeHolder.toArray(new WSLocale[localeHolder.size()]);
    }
}
