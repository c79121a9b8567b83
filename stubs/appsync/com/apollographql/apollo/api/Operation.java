// Stand-in for the GraphQL client of AWS AppSync's Android SDK (Apollo runtime), which no registry
// here serves: only the members that the app calls. It posts each operation by name, with its
// variables, to the app's messages API and hands the answer to the callback.
package com.apollographql.apollo.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A GraphQL operation: its name, its variables, and how its answer's data is read. */
public interface Operation<D extends Operation.Data> {
    interface Data {
    }

    String name();

    JSONObject variables();

    D wrapData(JSONObject data) throws JSONException;
}
