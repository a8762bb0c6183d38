// Stand-in for FingerprintIdentify 1.2 (com.wei.android.lib.fingerprintidentify), which no registry serves.
package com.wei.android.lib.fingerprintidentify.base;

/**
 * Unlike the library's class, this stub keeps only the two listener interfaces and none of the
 * shared identify logic.
 */
public abstract class BaseFingerprint {
    public interface IdentifyListener {
        void onSucceed();

        void onNotMatch(int availableTimes);

        void onFailed(boolean isDeviceLocked);

        void onStartFailedByDeviceLocked();
    }

    public interface ExceptionListener {
        void onCatchException(Throwable exception);
    }
}
