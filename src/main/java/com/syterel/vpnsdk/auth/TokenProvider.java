package com.syterel.vpnsdk.auth;

/**
 * Supplies an auth token to the SDK.
 */
public interface TokenProvider {
    /**
     * Return the current token.
     *
     * @return token string
     */
    String getToken();
}
