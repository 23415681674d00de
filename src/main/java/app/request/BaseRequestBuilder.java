/*
 * Request builder whose request is a Drive: getRequest casts the parent's request, withValue
 * forwards to the parent's set and casts the result back for chaining, and build returns that same
 * request as the Result.
 */
package app.request;

import client.Result;
import base.RequestBuilder;

public abstract class BaseRequestBuilder extends RequestBuilder {
    private String label;

    public BaseRequestBuilder(Drive state, String requestName, String totalLabel, Object successValue,
            Class successClassType) {

        super(state, requestName, totalLabel, successValue, successClassType);
    }

    @Override
    public final Drive getRequest() {
        return (Drive) super.getRequest();
    }

    public BaseRequestBuilder withValue(String name, Object value) {
        return (BaseRequestBuilder) super.set(name, value);
    }

    public BaseRequestBuilder withLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public Result build() {
        return this.getRequest();
    }
}
