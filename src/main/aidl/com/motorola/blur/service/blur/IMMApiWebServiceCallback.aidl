package com.motorola.blur.service.blur;

interface IMMApiWebServiceCallback {
    void wsResponse(String jsonResponse);
}
