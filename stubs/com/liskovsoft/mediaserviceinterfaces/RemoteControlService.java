// Stand-in for the video service's device pairing (an outside service that commands other
// machines, not rebuilt): it only issues pairing codes.
package com.liskovsoft.mediaserviceinterfaces;

import java.security.SecureRandom;

import io.reactivex.Observable;

public final class RemoteControlService {
    private final SecureRandom random = new SecureRandom();

    /** Twelve digits in groups of three. */
    public Observable<String> getPairingCodeObserve() {
        return Observable.fromCallable(() -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 12; i++) code.append(i > 0 && i % 3 == 0 ? " " : "").append(random.nextInt(10));
            return code.toString();
        });
    }
}
