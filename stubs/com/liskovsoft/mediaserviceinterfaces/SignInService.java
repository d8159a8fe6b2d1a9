// Stand-in for the video service's device sign-in (an outside sign-in service, not rebuilt): it
// issues user codes and a verification link (setting melbetia.signin.url). It signs nobody in by
// itself: a code counts as confirmed only after a test calls confirm(code).
package com.liskovsoft.mediaserviceinterfaces;

import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

public final class SignInService {
    private static final String LETTERS = "BCDFGHJKLMNPQRSTVWXZ";
    private final SecureRandom random = new SecureRandom();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    public Observable<String> getUserCodeObserve() {
        return Observable.fromCallable(() -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 11; i++) code.append(i % 4 == 3 ? '-' : LETTERS.charAt(random.nextInt(LETTERS.length())));
            return code.toString();
        });
    }

    public String getVerificationUrl() {
        return System.getProperty("melbetia.signin.url", "https://www.youtube.com/activate");
    }

    public boolean isConfirmed(String code) {
        return code != null && confirmed.contains(code);
    }

    public void confirm(String code) {
        confirmed.add(code);
    }
}
