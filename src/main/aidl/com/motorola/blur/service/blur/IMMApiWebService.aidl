package com.motorola.blur.service.blur;

import com.motorola.blur.service.blur.IMMApiWebServiceCallback;

interface IMMApiWebService {
    boolean registerCallback(String packageName, IMMApiWebServiceCallback cb);
    void unregisterCallback(String packageName);
    boolean wsRequest(String respondTo, String jsonMsg, in byte[] reqData);
}
