package com.melbetia.plus.common.app.presenters;

import android.content.Context;
import android.net.Uri;

import com.liskovsoft.mediaserviceinterfaces.SignInService;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;
import com.melbetia.plus.common.app.views.SignInView;

/** Device sign-in: shows a code to enter at the service's link, then checks that it was confirmed. */
public final class SignInPresenter extends BasePresenter<SignInView> {
    private String code;

    public static SignInPresenter instance(Context context) {
        return instance(context, SignInPresenter.class);
    }

    private static SignInService service() {
        return YouTubeServiceManager.instance().getSignInService();
    }

    @Override public void onViewInitialized() {
        code = null;
        load(service().getUserCodeObserve(), userCode -> {
            code = userCode;
            String url = service().getVerificationUrl();
            SignInView view = getView();
            if (view != null) view.showCode(userCode, url, Uri.parse(url).buildUpon().appendQueryParameter("user_code", userCode).toString());
        }, this::failed);
    }

    /** "Done": closes once the code is confirmed, else says it is not yet. */
    public void onActionClicked() {
        SignInView view = getView();
        if (service().isConfirmed(code)) {
            toast("Signed in");
            if (view != null) view.close();
        } else {
            toast("The code is not confirmed yet. Enter it at the link, then tap Done.");
        }
    }
}
