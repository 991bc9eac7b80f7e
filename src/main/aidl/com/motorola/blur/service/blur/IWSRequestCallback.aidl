package com.motorola.blur.service.blur;

import com.motorola.blur.service.blur.WSResponseParcel;

interface IWSRequestCallback {
    boolean handleResponse(in WSResponseParcel response);
}
