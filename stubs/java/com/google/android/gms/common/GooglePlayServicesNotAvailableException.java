// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (play-services-basement), thrown by the AdvertisingIdClient stand-in.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
