/*
 * Standard MBean that remote or local JMX clients use to read and change the session valve's
 * configuration. Each operation delegates to a static method of SessionValve, so a change affects
 * every valve instance in the JVM at once and takes effect on the next request. Edits live only in
 * memory until saveToFile writes them. reset rereads the file and discards unsaved edits.
 */
package com.solnotor.gatewayagent.session;

public class SessionConfig implements SessionConfigMBean {

    @Override
    public String showAllowedContexts() {
        return SessionValve.getAllowedContexts();
    }

    @Override
    public String showLoginURL() {
        return SessionValve.getLoginURL();
    }

    @Override
    public String showAccessDeniedURL() {
        return SessionValve.getAccessDeniedURL();
    }

    @Override
    public String showErrorURL() {
        return SessionValve.getErrorURL();
    }

    @Override
    public String showGatewayURL() {
        return SessionValve.getGatewayURL();
    }

    @Override
    public void addContext(String value) {
        // Adds the context to both the saved "apps" list and the live path set used for matching.
        SessionValve.addContext(value);
    }

    @Override
    public void removeContext(String value) {
        SessionValve.removeContext(value);
    }

    @Override
    public void updateLoginURL(String value) {
        SessionValve.updateLoginURL(value);
    }

    @Override
    public void updateAccessDeniedURL(String value) {
        SessionValve.updateAccessDeniedURL(value);
    }

    @Override
    public void updateErrorURL(String value) {
        SessionValve.updateErrorURL(value);
    }

    @Override
    public void updateGatewayURL(String value) {
        // The gateway URL is held outside the properties, so saveToFile does not write it and
        // reset does not restore it.
        SessionValve.updateGatewayURL(value);
    }
    
    @Override
    public boolean showStrict() {
        return SessionValve.isStrict();
    }

    @Override
    public void updateStrict(boolean strict) {
        SessionValve.updateStrict(strict);
    }
    
    @Override
    public String saveToFile() {
        return SessionValve.saveToFile();
    }
    
    @Override
    public void reset() {
        SessionValve.reset();
    }
}
