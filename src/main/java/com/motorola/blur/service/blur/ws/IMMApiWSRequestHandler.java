/*
 * Contract for a handler that performs a web request and can notify a listener of its response.
 */
package com.motorola.blur.service.blur.ws;

public interface IMMApiWSRequestHandler {
    
    public static interface WSRequestNotifyType {
        
        boolean notifyOfResponse(MMApiWSResponse resp);
    }

    MMApiWSResponse doRequest(MMApiWSRequest request, WSRequestNotifyType notify);

}
