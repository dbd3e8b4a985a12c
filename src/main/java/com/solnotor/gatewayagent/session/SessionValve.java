/*
 * Tomcat valve that guards configured web contexts using a remote session gateway. On each request
 * it lazily loads configuration and starts JMX. It checks whether the context path or a parent
 * path is allowed, then reads the session cookie and asks the gateway about that session and the
 * request URI. From the JSON reply it either redirects to the login, access-denied or error URL,
 * or copies session attributes into the request and passes it on. Private Throwable subclasses
 * carry each outcome from readSession back to invoke. Configuration lives in static fields shared
 * by all instances and by the JMX bean.
 */
package com.solnotor.gatewayagent.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.json.JSONException;
import org.json.JSONObject;

import com.solnotor.gatewayagent.Constants;

public class SessionValve extends ValveBase {

    /**
     * Resolved next to the jar holding this class, both for reading and for saveToFile.
     */
    private static final String DEFAULT_CONFIG = "asi-gateway-agent.xml";

    /**
     * Maps each HTTP method to the key looked up in the gateway's permission object; for example,
     * PUT checks "w". Methods such as PATCH or HEAD become UNSUPPORTED and check "x".
     */
    public enum RequestMethod {
        GET("r"), POST("c"), PUT("w"), DELETE("d"), UNSUPPORTED("x");
        private String privilege;

        RequestMethod(String privilege) {
            this.privilege = privilege;
        }
        public String getPrivilege() {
            return privilege;
        }
    }

    /**
     * Stays null until the first loadProperties; after that it is replaced only by reset.
     */
    private static Properties properties;
    /**
     * Holds sanitized context names without surrounding slashes, kept in step with the "apps"
     * property by addContext and removeContext.
     */
    private static Set<String> appPaths;

    /**
     * Filled by Tomcat from valve attributes through the instance setters below, before the first
     * request.
     */
    private static String jmxrmiUrl;
    private static String gatewayUrl;

    /**
     * Every request takes the class lock here, but only the first one, while properties is still
     * null, reads the file and registers JMX.
     */
    public static synchronized void loadProperties() {
        if (properties == null) {
            reset();
            SessionAgent.registerRMI(SessionAgent.registerMBean(), jmxrmiUrl);
        }
    }

    public void invoke(Request request, Response response)
        throws IOException, ServletException
	{
        loadProperties();

        try {
            // Requests outside the allowed contexts skip all checks and go straight to the next
            // valve.
            if (isContextEnabled(request)) {
                execute(request, response);
            }
        }
        catch (LoginRedirector redirector) {
            response.sendRedirect(getLoginURL());
            return;
        }
        catch (AccessDeniedRedirector redirector) {
            response.sendRedirect(getAccessDeniedURL());
            return;
        }
        catch (NoResourceMatchedRedirector redirector) {
            // In non-strict mode this case falls through, and the request proceeds unchecked.
            if (isStrict()) {
                response.sendRedirect(getErrorURL());
                return;
            } 
        }
        catch (PermissionErrorRedirector redirector) {
            response.sendRedirect(getErrorURL());
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            response.sendRedirect(getErrorURL());
            return;
        }
        // Reached when the context is not guarded, when the session was accepted, or when an
        // unmatched resource is tolerated.
        getNext().invoke(request, response);
    }

    private void execute(Request request, Response response)
        throws LoginRedirector,
               AccessDeniedRedirector,
               NoResourceMatchedRedirector,
               PermissionErrorRedirector,
               Exception
    {
        String ssid = getAsiSessionId(request);
        if (ssid == null) { throw new LoginRedirector(); }
        readSession(ssid, request, response);
    }

    private void readSession(String ssid, Request request, Response response)
        throws LoginRedirector,
               AccessDeniedRedirector,
               NoResourceMatchedRedirector,
               PermissionErrorRedirector,
               Exception
    {
        String gatewayurl = getGatewayURL() + "session/get/" +
            URLEncoder.encode(ssid, "UTF-8") + "?r=" + URLEncoder.encode(request.getRequestURI(), "UTF-8");
        RequestMethod method = getRequestMethod(request);
        // A failed connection yields "{}", which has no status and so ends in a login redirect.
        String msg = openJsonGateway(gatewayurl);
        JSONObject jsonobj = new JSONObject(msg);
        // Status checks run in order: unmatched resource, permission error, anything not "valid",
        // missing session, then the privilege check.
        if (jsonobj.has("status")) {
            String status = jsonobj.getString("status");
            if (status.equals(Constants.NO_RESOURCE_MATCHED)) { throw new NoResourceMatchedRedirector(); }
            if (status.equals(Constants.PERMISSION_ERROR)) { throw new PermissionErrorRedirector(); }
            if (!status.equals("valid")) {
                throw new LoginRedirector();
            }
            if (!jsonobj.has("session")) {
                throw new LoginRedirector();
            }
            // With no permission object in the reply, every method is allowed.
            if (jsonobj.has("permission")) {
                JSONObject permission = jsonobj.getJSONObject("permission");
                if (!isAccessGranted(permission, method.getPrivilege())) {
                    throw new AccessDeniedRedirector();
                }
            }
            JSONObject asisession = jsonobj.getJSONObject("session");
            if (!asisession.has("attributes")) { return; }
            JSONObject attributes = asisession.getJSONObject("attributes");
            String[] names = JSONObject.getNames(attributes);
            if (names == null) { return; }
            // Each session attribute becomes a request attribute that later valves and the
            // application can read.
            for (String name: names) {
                request.setAttribute(name, attributes.getString(name));
            }
            return;
        }
        throw new LoginRedirector();
    }
    
    // Privileges missing from the permission object are granted only in non-strict mode
    private boolean isAccessGranted(JSONObject permission, String privilege) {
        // A present value that getBoolean cannot read as a boolean leaves access denied.
        boolean accessGranted = false;
        if (permission.has(privilege)) {
            try {
                accessGranted = permission.getBoolean(privilege);
            } catch (JSONException e) {
                e.printStackTrace();  
            }
        } else {
            accessGranted = !isStrict();
        }
        return accessGranted;
    }

    private RequestMethod getRequestMethod(Request request) {
        try {
            // Upper-casing lets "get" match GET; names outside the enum fall to UNSUPPORTED.
            return RequestMethod.valueOf(request.getMethod().toUpperCase());
        }
        catch (IllegalArgumentException e) {
            return RequestMethod.UNSUPPORTED;
        }
    }

    private String openJsonGateway(String gatewayurl) {
        try {
            URL gateway = new URL(gatewayurl);
            URLConnection conn = gateway.openConnection();
            // Lines are joined without separators, which is harmless for a JSON body.
            StringBuffer sb = new StringBuffer();
            try (BufferedReader in = new BufferedReader(
                                    new InputStreamReader(
                                    conn.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "{}";
        }
    }

    private String getAsiSessionId(Request request) {
        return getCookie(request, Constants.ASISESSIONID);
    }

    /**
     * Returns the value of the first cookie with the name, or null when there are no cookies or
     * none match.
     */
    private String getCookie(Request request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie: cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    // Checks the context path and each of its parent paths against the allowed contexts
    private boolean isContextEnabled(Request request) {

        String context = request.getContextPath();
        if (context == null || context.trim().length() == 0) { return false; }

        context = sanitize(context);
        // For "/shop/admin", sanitized to "shop/admin", it tests "shop/admin" and then "shop".
        // findNextSlash then finds no earlier slash and returns -1, ending the loop, so allowing
        // "shop" also covers its sub-paths.
        for (int slashIndex = context.length(); slashIndex > 0; slashIndex = findNextSlash(context, slashIndex)) {
            if (appPaths.contains(context.substring(0, slashIndex))) { return true; }
        }
        return false;
    }

    private int findNextSlash(String uri, int slashIndex) {
        // Stops before index 0; sanitized paths have no leading slash there anyway.
        for(int i = slashIndex - 1; i > 0; i--) {
            if (uri.charAt(i) == '/') { return i; }
        }
        return -1;
    }

    private static Properties readConfigFile() throws Exception {
        Properties prop = new Properties();
        prop.loadFromXML(getConfigFileInStream());
        return prop;
    }

    // The config file is expected next to the jar that holds this class
    private static FileInputStream getConfigFileInStream()
        throws FileNotFoundException, URISyntaxException {

        URL libLocation = SessionValve.class.getProtectionDomain()
            .getCodeSource().getLocation();
        String configPath = new File(libLocation.toURI()).getParent();
        return new FileInputStream(
            configPath + File.separatorChar + getConfigFile());
    }

    private static String getConfigFile() {
        return DEFAULT_CONFIG;
    }

    /**
     * Thrown as non-exception Throwables so they cannot be caught by catch blocks for Exception
     * between readSession and invoke.
     */
    private class LoginRedirector extends Throwable {
    }

    private class AccessDeniedRedirector extends Throwable {
    }

    private class NoResourceMatchedRedirector extends Throwable {
    }

    private class PermissionErrorRedirector extends Throwable {
    }

    public static String getAllowedContexts() {
        String allow = properties.getProperty("apps");
        return (allow == null) ? "" : allow;
    }

    public static void addContext(String value) {
        String allow = properties.getProperty("apps");
        properties.setProperty("apps", addContext(allow, value));
    }

    public static void removeContext(String value) {
        String allow = properties.getProperty("apps");
        properties.setProperty("apps", removeContext(allow, value));
    }

    public static String getLoginURL() {
        String url = properties.getProperty("loginRedirectURL");
        return (url == null) ? "" : url;
    }

    public static void updateLoginURL(String value) {
        properties.setProperty("loginRedirectURL", value);
    }

    public static String getAccessDeniedURL() {
        String url = properties.getProperty("accessDeniedURL");
        return (url == null) ? "" : url;
    }

    public static void updateAccessDeniedURL(String value) {
        properties.setProperty("accessDeniedURL", value);
    }

    public static String getErrorURL() {
        String url = properties.getProperty("errorRedirectURL");
        return (url == null) ? "" : url;
    }

    public static void updateErrorURL(String value) {
        properties.setProperty("errorRedirectURL", value);
    }

    public static boolean isStrict() {
        String value = properties.getProperty("strict");
        // Boolean.valueOf gives true only for "true" in any letter case, so any other text means
        // non-strict.
        return (value == null) ? false : Boolean.valueOf(value).booleanValue();
    }

    public static void updateStrict(Boolean value) {
        properties.setProperty("strict", value.toString());
    }

    public static String getGatewayURL() {
        String gatewayURL = gatewayUrl;
        if (gatewayURL == null || gatewayURL.trim().length() == 0) { return  ""; }
        if (gatewayURL.endsWith("/") == false) {
            return gatewayURL + "/";
        }
        return gatewayURL;
    }

    public static void updateGatewayURL(String value) {
        gatewayUrl = value;
    }
    
    public void setGatewayUrl(String value) {
        updateGatewayURL(value);
    }

    /**
     * Writes apps, redirect URLs and strict back to the file that reset reads. It reports the
     * path, or a "failed - " message, as a string for the JMX caller.
     */
    public static String saveToFile() {
        try {
            URL libLocation = SessionValve.class.getProtectionDomain().getCodeSource().getLocation();
            String configPath = new File(libLocation.toURI()).getParent();
            String filename = configPath + File.separatorChar + getConfigFile();
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                properties.storeToXML(fos, "Session Valve", "UTF-8");
            }
            return filename;
        }
        catch (Exception ex) {
            return "failed - " + ex.getMessage();
        }
    }

    /**
     * A missing or unreadable file leaves empty properties, so the redirect URLs are empty and
     * strict is off.
     */
    public static void reset() {
        try {
            properties = readConfigFile();
        }
        catch (FileNotFoundException ex) {
            properties = new Properties();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            properties = new Properties();
        }
        resetAppPaths();
    }

    // Rebuilds the set of allowed paths from the "apps" property, normalizing each entry
    private static void resetAppPaths() {
        // Clears in place so the same concurrent set stays visible to requests being matched.
        if (appPaths == null) { appPaths = ConcurrentHashMap.newKeySet(); }
        else { appPaths.clear(); }

        String pathStr = getAllowedContexts();
        if (pathStr == null || pathStr.trim().length() ==0) { return; }
        // Removing "apps" first lets addContext rebuild it sanitized and without duplicates;
        // "/shop/, shop,blog" becomes "shop,blog".
        properties.remove("apps");
        for (String c: pathStr.split(",")) {
            addContext(c);
        }
    }

    static Properties getProperties() {
        return properties;
    }

    private static String addContext(String original, String context) {
        context = sanitize(context);
        // The set gains the context even when the property string already lists it; set semantics
        // absorb the repeat.
        if (context.length() > 0) { appPaths.add(context); }
        if (original == null || original.trim().length() == 0) { return context; }
        for (String c: original.split(",")) {
            if (c.equals(context)) { return original; }
        }
        return original + "," + context;
    }

    private static String removeContext(String original, String context) {
        context = sanitize(context);
        appPaths.remove(context);
        // Entries are compared after sanitizing only the argument, so the property string is
        // assumed to hold sanitized names already.
        if (original == null || original.trim().length() == 0) { return original; }
        StringBuilder sb = new StringBuilder();
        for (String c: original.split(",")) {
            if (c.equals(context)) { continue; }
            if (sb.length() > 0) { sb.append(","); }
            sb.append(c);
        }
        return sb.toString();
    }

    // Trims the value and strips one leading and one trailing slash
    private static String sanitize(String context) {
        // "/shop/" becomes "shop", while "//x//" becomes "/x/", since only one slash is stripped
        // from each end.
        if (context == null || context.trim().length() == 0) { return ""; }
        context = context.trim();
        if (context.startsWith("/")) { context = context.substring(1); }
        if (context.endsWith("/")) { context = context.substring(0, context.length()-1); }
        return context;
    }
    
    /**
     * Tomcat setter for the valve attribute; it must run before the first request, because
     * loadProperties uses the URL only once.
     */
    public void setJmxrmiUrl(String jmxrmiUrl) {
       SessionValve.jmxrmiUrl = jmxrmiUrl; 
    }
}
