// Stand-in for the Facebook SDK's GraphResponse (facebook-core): handed to the callback beside the JSON
// the stand-in graph answered; the app reads nothing from it.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    GraphResponse(JSONObject jsonObject) {
    }
}
