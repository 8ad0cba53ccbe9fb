/*
 * Wraps two Volley requests as RxJava Singles over a shared RequestQueue. Success and failure both
 * arrive through onSuccess, so callers branch on the Either instead of handling an error signal. A
 * request is built and queued only when the Single is subscribed, once per subscription.
 */
package de.fendania.shop.push;

import com.android.volley.RequestQueue;

import de.fendania.shop.functional.Either;
import de.fendania.shop.request.RegisterDeviceTokenRequest;
import de.fendania.shop.request.UpdateVersionRequest;

import io.reactivex.rxjava3.core.Single;

public class Api {

    private final RequestQueue requestQueue;

    public Api(RequestQueue requestQueue){
        this.requestQueue = requestQueue;
    }

    /**
     * Sends the current token together with the previously stored one and the session. Success
     * carries the token string returned by the request callback.
     */
    public Single<Either<Exception, String>> sendToken(String token, String oldToken, String session){
        return Single.create(emitter -> {
            RegisterDeviceTokenRequest request = new RegisterDeviceTokenRequest(token, oldToken, session,
                    (registeredToken) -> {
                        emitter.onSuccess(Either.right(registeredToken));
                    },
                    (error) -> {
                        emitter.onSuccess(Either.left(error));
                    });
            requestQueue.add(request);
        });

    }

    /**
     * Right holds the version string the request reports; Left holds the request error.
     */
    public Single<Either<Exception, String>> checkUpdate(){
        return Single.create((emitter) -> {
            UpdateVersionRequest request = new UpdateVersionRequest(
                    version -> {
                        emitter.onSuccess(Either.right(version));
                    },
                    error -> {
                        emitter.onSuccess(Either.left(error));
                    }
            );
            requestQueue.add(request);
        });
    }
}
