/*
 * Holds one device's cloud-connection details and serves as the AWS credentials provider for it.
 * The endpoint and cloud id come from the caller; the client id, thing name, name and the three
 * credential parts come from the server's JSON.
 */
package com.pelvilor.manythingviewer.Classes.iot.model;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;

import org.json.JSONObject;

/**
 * The link to a device's cloud connection: the IoT endpoint, the MQTT client id, the device's thing
 * (its shadow) and the temporary credentials the server hands out for it.
 */
public class CaLink implements AWSCredentialsProvider {
    public String endpoint, clientId, thingName, cloudId, name, accessKey, secretKey, sessionToken;

    public CaLink(String endpoint, String cloudId, JSONObject json) {
        this.endpoint = endpoint;
        this.cloudId = cloudId;
        // optString yields an empty string for any missing key, so absent fields are never null.
        clientId = json.optString("clientId");
        thingName = json.optString("thingName");
        name = json.optString("name");
        accessKey = json.optString("accessKey");
        secretKey = json.optString("secretKey");
        sessionToken = json.optString("sessionToken");
    }

    @Override
    public AWSCredentials getCredentials() {
        // Built fresh from the current fields on every call, so changing the fields changes the
        // next credentials handed out.
        return new BasicSessionCredentials(accessKey, secretKey, sessionToken);
    }

    @Override
    public void refresh() {
    }
}
