// Stand-in for the GraphQL client of AWS AppSync's Android SDK (Apollo runtime), which no registry
// here serves: only the members that the app calls. It posts each operation by name, with its
// variables, to the app's messages API and hands the answer to the callback.
package com.apollographql.apollo;

import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloNetworkException;

/** One operation sent to the server; its answer reaches the callback on a background thread. */
public interface GraphQLCall<T> {
    void enqueue(Callback<T> callback);

    abstract class Callback<T> {
        public abstract void onResponse(Response<T> response);

        public abstract void onFailure(ApolloException e);

        /** A network error is a failure unless the callback tells them apart. */
        public void onNetworkError(ApolloNetworkException e) {
            onFailure(e);
        }
    }
}
