package com.motorola.blur.service.blur;

parcelable WSResponseParcel;
