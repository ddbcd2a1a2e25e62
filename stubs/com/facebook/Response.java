/* Stand-in for Facebook SDK 3's Response: a Graph call's answer, a GraphObject or an error. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	<T extends GraphObject> T getGraphObjectAs(Class<T> type) {
		return graphObject == null ? null : GraphObject.Factory.create(graphObject.getInnerJSONObject(), type);
	}
}
