package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;

/**
 * Logs a user into the object store and hands out the operator that works with that login.
 */
public class Authenticator {

    private Config config;

    public Authenticator(Config config) {
        this.config = config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Opens a session with the user's ticket at once, so a refused login shows here and not at
     * the first transfer. The operator keeps its own copy of the config.
     */
    public CosOperator getOperatorByLpsust(String realmId, String lpsust) throws AuthenticationException {
        Config own;
        try {
            own = config.clone();
        } catch (CloneNotSupportedException e) {
            own = config;
        }
        Connector connector = new Connector(own, realmId, lpsust);
        connector.getSessionId(true);
        return new CosOperator(own, connector);
    }
}
