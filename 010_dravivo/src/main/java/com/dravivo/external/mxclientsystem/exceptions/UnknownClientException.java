/*
 * Wraps any exception that is not a ClientException so that it can be reported with status 560 and
 * a JSON body of the form {"type":"exception","description":...}, where the description is the
 * text from setDescription if set, otherwise the wrapped exception's message.
 */
package com.dravivo.external.mxclientsystem.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class UnknownClientException extends ClientException {
    private static final long serialVersionUID = -2076504924358916249L;

    /**
     * Fixed value; no method in this class changes it.
     */
    private int statusCode = 560;

    private Exception exception;
    private String message;

    public UnknownClientException(Exception exception) {
        super(exception);
        this.exception = exception;
    }

    @Override
    public String getDescription() {
        // Falls back to the wrapped exception's message, which may itself be null, whenever no
        // description has been set.
        return (message == null) ? exception.getMessage() : message;
    }

    @Override
    public void setDescription(String message){
        this.message = message;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject exc = new JSONObject();
        exc.put("type", "exception");
        exc.put("description", getDescription());
        return exc;
    }

    @Override
    public String getJSONString() throws JSONException {
        return getJSONObject().toString();
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

}
