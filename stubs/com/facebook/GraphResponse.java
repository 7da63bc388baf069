/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer to a GraphRequest, with its object
 * or its error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final int responseCode;
    private final JSONObject graphObject;
    private final String error;

    GraphResponse(int responseCode, JSONObject graphObject, String error) {
        this.responseCode = responseCode;
        this.graphObject = graphObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + responseCode + ", graphObject: " + graphObject
                + ", error: " + error + "}";
    }
}
