/*
 * Wraps any Parcelable so it can cross a Parcel without the receiver knowing its concrete type in
 * advance. writeToParcel writes the payload's class name first and then lets the payload write
 * itself. The private constructor reads the two back in that same order, finds the class by
 * reflection and hands the rest of the Parcel to that class's CREATOR. If unmarshalling fails for
 * any reason, the error is logged and getData returns null.
 */
package com.motorola.blur.service.blur;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class WSResponseParcel implements Parcelable {
    private static final String LOG_TAG = "WSResponseParcel";
    public static final Parcelable.Creator<WSResponseParcel> CREATOR = new Parcelable.Creator<WSResponseParcel>() {
        public WSResponseParcel createFromParcel(Parcel in) {
            return new WSResponseParcel(in);
        }

        public WSResponseParcel[] newArray(int size) {
            return new WSResponseParcel[size];
        }
    };

    private Parcelable mData;

    private WSResponseParcel(Parcel in) {
        try {
            String clazz = in.readString();

            // Passing false for initialize means the class's static initializers do not run at
            // this point. getField below only finds a public CREATOR, whether declared here or
            // inherited.
            Class<?> parcelableClass = Class.forName(clazz, false, WSResponseParcel.class.getClassLoader());
            if (!Parcelable.class.isAssignableFrom(parcelableClass)) {
                throw new BadParcelableException("Class " + clazz + " is not a Parcelable");
            }

            Field creatorField = parcelableClass.getField("CREATOR");
            if (!Modifier.isStatic(creatorField.getModifiers())
                    || !Parcelable.Creator.class.isAssignableFrom(creatorField.getType())) {
                throw new BadParcelableException("Class " + clazz + " has no static Parcelable.Creator CREATOR");
            }

            Parcelable.Creator<Parcelable> creator = (Parcelable.Creator<Parcelable>) creatorField.get(null);

            // The creator reads from the current Parcel position, which sits right after the
            // class-name string.
            mData = creator.createFromParcel(in);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "got exception trying to unmarshall data: " + Log.getStackTraceString(ex));
        }
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mData.getClass().getName());

        mData.writeToParcel(out, flags);
    }
    
    public int describeContents() {
        return 0;
   }

    public WSResponseParcel(Parcelable resp) {
        mData = resp;
    }

    public Parcelable getData() {
        return mData;
    }
    
}
