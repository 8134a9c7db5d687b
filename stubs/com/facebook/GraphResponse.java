// Stand-in for the Facebook SDK's GraphResponse: carries nothing, the answer is the JSONObject.
package com.facebook;

public class GraphResponse {

	GraphResponse() {
	}
}
