// Stand-in for the GraphQL client of AWS AppSync's Android SDK (Apollo runtime), which no registry
// here serves: only the members that the app calls. It posts each operation by name, with its
// variables, to the app's messages API and hands the answer to the callback.
package com.apollographql.apollo.api;

import java.util.List;

/** A GraphQL answer: its data, which may be null, and its errors. */
public class Response<T> {
    private final T data;
    private final List<Error> errors;

    public Response(T data, List<Error> errors) {
        this.data = data;
        this.errors = errors;
    }

    public T data() {
        return data;
    }

    public List<Error> errors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** Always false: no answer is kept, each one comes from the server. */
    public boolean fromCache() {
        return false;
    }
}
