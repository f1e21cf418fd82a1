/*
 * Keeps one Credential in a static field: init builds and stores it, and get returns whatever init
 * stored last. The constructor alone makes an unstored Credential, as ConnectInitializationWS does
 * just to build a header.
 */
package com.norrilin.acuantcommon.model;

import com.norrilin.acuantcommon.initializer.SecureAuthorizations;

/**
 * The app's one credential: its account, the service endpoints and what the authorization service
 * granted. Set it with init before initializing the SDK; get() returns it everywhere.
 */
public class Credential {

    private static Credential credential;

    public String username;
    public String password;
    public String subscription;
    public Endpoints endpoints;
    /**
     * Null until the authorization service has answered.
     */
    public SecureAuthorizations secureAuthorizations;
    public Authorizations auth = new Authorizations();

    public Credential(String username, String password, String subscription, Endpoints endpoints) {
        this.username = username;
        this.password = password;
        this.subscription = subscription;
        this.endpoints = endpoints;
    }

    /**
     * Replaces the app's credential, so nothing granted to an earlier one carries over.
     */
    public static Credential init(String username, String password, String subscription, Endpoints endpoints) {
        // Callers share this object, so the grants NorrilinInitializer later writes into it are
        // seen through get too.
        credential = new Credential(username, password, subscription, endpoints);
        return credential;
    }

    public static Credential get() {
        // Returns null until init has been called, since only init assigns the field.
        return credential;
    }
}
