// Stand-in for the GraphQL client of AWS AppSync's Android SDK (Apollo runtime), which no registry
// here serves: only the members that the app calls. It posts each operation by name, with its
// variables, to the app's messages API and hands the answer to the callback.
package com.apollographql.apollo.exception;

public class ApolloException extends Exception {
    public ApolloException(String message, Throwable cause) {
        super(message, cause);
    }
}
