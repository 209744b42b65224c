package com.ralnoren.android.api;

import static org.junit.Assert.assertNotNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.AppFlow;

import java.util.function.Consumer;

/** One answer of an API call, waited for while the app runs. */
public final class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
    private boolean done;
    private T value;
    private VolleyError error;

    /** Makes the call with this answer as listener and error listener; returns the success value. */
    public static <T> T ok(Consumer<Answer<T>> call) {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        return answer.value();
    }

    @Override
    public void onResponse(T response) {
        value = response;
        done = true;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        error = e;
        done = true;
    }

    public T value() {
        AppFlow.until(() -> done);
        if (error != null) throw new AssertionError("error answer", error);
        return value;
    }

    /** The HTTP status of the error answer. */
    public int status() {
        AppFlow.until(() -> done);
        assertNotNull("expected an error answer", error);
        return error.networkResponse.statusCode;
    }
}
