/*
 * Callback that receives the server's answer to a request.
 */
package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.models.Response;

public interface HttpResponseListener {
    void updateFromHTTPThread(Response response);
}
