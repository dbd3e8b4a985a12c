/*
 * Management interface for SessionConfig. Because these methods use show and update prefixes
 * rather than get, is and set, standard-MBean introspection exposes them as operations, not
 * attributes.
 */
package com.solnotor.gatewayagent.session;

public interface SessionConfigMBean {
    
    public void addContext(String value);
    public void removeContext(String value);
    public void updateLoginURL(String value);
    public void updateAccessDeniedURL(String value);
    public void updateErrorURL(String value);
    public void updateGatewayURL(String value);
    
    public String showAllowedContexts();
    public String showLoginURL();
    public String showAccessDeniedURL();
    public String showErrorURL();
    public String showGatewayURL();
    public boolean showStrict();
    public void updateStrict(boolean strict);
    
    public String saveToFile();
    
    public void reset();
    
}
