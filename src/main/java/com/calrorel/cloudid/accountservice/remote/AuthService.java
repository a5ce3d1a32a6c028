/*
 * Connects to a bound account service over Android Messenger IPC to log a user in, log out, or
 * fetch auth data, offering each call as an RxJava Single and as a callback wrapper. Every call
 * binds to the service component, turns each connected binder into a Messenger, and sends one
 * request Message whose replyTo points at a local handler. The reply is matched on its what code,
 * and login replies carry the user as JSON under EXTRA_USER, which Gson turns into AuthData. The
 * callback forms subscribe to the Single forms and pass on the result or the error.
 */
package com.calrorel.cloudid.accountservice.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calrorel.rxandroid.Result;
import com.calrorel.rxandroid.binding.RxHandler;
import com.calrorel.rxandroid.binding.RxService;
import com.calrorel.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.Serializable;

/**
 * Holds only static members; callers pick either the default service component or one they pass
 * in.
 */
public class AuthService {

    private static final String PACKAGE_NAME_AUTH_SERVICE = "com.dish.accountservice";
    private static final String CLASS_NAME_AUTH_SERVICE = "com.calrorel.cloudid.accountservice.Service";
    /**
     * Built once at class load from the package constant, so every overload without a
     * ComponentName argument targets this one component.
     */
    private static final ComponentName AUTH_SERVICE = getServiceForPackageName(PACKAGE_NAME_AUTH_SERVICE);

    /**
     * Keeps the service class name fixed and varies only the package, so the same service class
     * can be reached in another installed package.
     */
    public static final ComponentName getServiceForPackageName(String packageName){
        return new ComponentName(packageName, CLASS_NAME_AUTH_SERVICE);
    }

    /**
     * On a delivered Result, data and fail go straight to the callback; if the Single errors, the
     * callback gets a null user and the exception.
     */
    public static void login(Context context, ComponentName service, LoginCallback callback){
        AuthService.login(context, service)
                .subscribe(result -> callback.onResult(result.data, result.fail)
                        , exception -> callback.onResult(null, exception));
    }

    public static void login(Context context, LoginCallback callback){
        AuthService.login(context, AUTH_SERVICE, callback);
    }

    public static Single<Result<AuthData>> login(final Context context){
        return AuthService.login(context, AUTH_SERVICE);
    }

    /**
     * Binds first, then for each connected Messenger sends MSG_LOGIN and waits for one
     * MSG_LOGIN_RESPONSE; the outer firstOrError keeps only the first wrapped outcome.
     */
    public static Single<Result<AuthData>> login(final Context context, ComponentName service){

        return bindToServiceForMethodCall(context, service)
                .flatMapSingle(serviceMessenger
                        -> Single.<AuthData>create(new SingleOnSubscribe<AuthData>() {
                    @Override
                    public void subscribe(@NonNull SingleEmitter<AuthData> emitter) throws Exception {
                        // A fresh handler per subscription, so replies for one request are not
                        // seen by another.
                        final RxHandler handler = new RxHandler();
                        // The reply listener is subscribed before the request is sent so a fast
                        // reply cannot arrive unobserved.
                        Disposable loginResponse = handler.observe()
                                .filter(msgIn -> msgIn.what == BindingConstants.MSG_LOGIN_RESPONSE)
                                .map(msgIn -> msgIn.getData())
                                .firstOrError()
                                .subscribe(data -> {
                                    String userJson = data.getString(BindingConstants.EXTRA_USER);
                                    // Both a null and a blank JSON string end in the "No User"
                                    // error rather than a Gson parse.
                                    if(userJson != null && StringUtils.isNotBlank(userJson)) {
                                        Gson gson = new Gson();
                                        AuthData user = gson.fromJson(userJson, AuthData.class);
                                        // A reply counts as usable if it has either a token or an
                                        // error message, so a service-side failure message still
                                        // arrives as a success carrying errorMessage.
                                        if(StringUtils.isNotBlank(user.token)
                                                || StringUtils.isNotBlank(user.errorMessage)) {
                                            emitter.onSuccess(user);
                                        } else {
                                            // Includes the raw JSON so the error shows what the
                                            // service actually sent.
                                            emitter.onError(new RuntimeException("Failed User:" + userJson));
                                        }
                                    } else{
                                        emitter.onError(new RuntimeException("No User"));
                                    }
                                }, throwable -> {
                                    // Any failure on the reply stream, including it ending before
                                    // a matching message, is reported as "No User".
                                    emitter.onError(new RuntimeException("No User"));
                                });
                        // Disposing the Single also drops the reply listener.
                        emitter.setCancellable(() -> loginResponse.dispose());

                        //Setup the login message and send it to the service with the reply handler attached.
                        Message msg = Message.obtain(null, BindingConstants.MSG_LOGIN, 0, 0);
                        // The service answers through this Messenger, which posts into the
                        // RxHandler observed above.
                        msg.replyTo = new Messenger(handler);
                        // Runs inside subscribe, so a send failure is thrown from subscribe and
                        // reaches the emitter as an error.
                        serviceMessenger.send(msg);
                    }
                }))
                .compose(Result.<AuthData>fromObservable())
                .firstOrError();
    }

    public static void logout(Context context,  LogoutCallback callback){
        logout(context, AUTH_SERVICE, callback);
    }

    /**
     * The callback gets null after a successful logout and the exception otherwise.
     */
    public static void logout(Context context, ComponentName service, LogoutCallback callback){
        logout(context, service)
                .subscribe(result -> callback.onResult(null), exception -> callback.onResult(exception));
    }

    public static Single<Boolean> logout(final Context context){
        return logout(context, AUTH_SERVICE);
    }

    /**
     * Same bind-then-send flow as login, but with the logout codes and no reply payload.
     */
    public static Single<Boolean> logout(final Context context, ComponentName service){

        return bindToServiceForMethodCall(context, service)
                .flatMapSingle(new Function<Messenger, SingleSource<Boolean>>() {
                    @Override
                    public SingleSource<Boolean> apply(@NonNull final Messenger serviceMessenger) throws Exception {
                        return Single.create(new SingleOnSubscribe<Boolean>() {
                            @Override
                            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {

                                    // As in login, the listener is attached before the request
                                    // goes out.
                                    final RxHandler handler = new RxHandler();
                                    //Setup the handler to receive the reply from the service.
                                    Disposable logoutResponse = handler.observe()
                                            .filter(msgIn -> msgIn.what == BindingConstants.MSG_LOGOUT_RESPONSE)
                                            .firstOrError() //throw an error if no message received.
                                            .subscribe(msg -> {
                                                // Any MSG_LOGOUT_RESPONSE counts as success; its
                                                // contents are not read.
                                                emitter.onSuccess(true);
                                            }, throwable -> {
                                                emitter.onError(new RuntimeException("Logout Failed"));
                                            });

                                    // Cancelling the Single releases the reply subscription.
                                    emitter.setCancellable(()-> logoutResponse.dispose());

                                    //Setup the logout message and send it to the service with the reply handler attached.
                                    Message msg = Message.obtain(null, BindingConstants.MSG_LOGOUT, 0, 0);
                                    msg.replyTo = new Messenger(handler);
                                    serviceMessenger.send(msg);

                            }
                        });
                    }

                })
                .firstOrError();
    }

    /**
     * Forwards the Result's data and failure, or null plus the Throwable if the Single itself
     * errors.
     */
    public static void getAuth(Context context, boolean reAuth, final AuthCallback callback) {
        getAuth(context, reAuth).subscribe(new Consumer<Result<AuthData>>() {
            @Override
            public void accept(@NonNull Result<AuthData> result) throws Exception {
                callback.onResult(result.data, result.fail);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                callback.onResult(null, throwable);
            }
        });
    }

    /**
     * Always targets the default component; reAuth is sent as arg1 of MSG_LOGIN, e.g. true gives
     * arg1 = 1 and false gives 0.
     */
    public static Single<Result<AuthData>> getAuth(final Context context, final boolean reAuth) {
        return Single.just(new Intent().setComponent(AUTH_SERVICE))
                .flatMap(intent -> RxService.bind(context, intent, Context.BIND_AUTO_CREATE)
                        .compose(RxService.BindEvent.connected())
                        .filter(event -> event.binder != null)
                        .map(event -> event.binder)
                        .map(binder -> new Messenger(binder))
                        .flatMapSingle(new Function<Messenger, SingleSource<AuthData>>() {
                            @Override
                            public SingleSource<AuthData> apply(@NonNull Messenger messenger) throws Exception {
                                return Single.create(new SingleOnSubscribe<AuthData>() {
                                    @Override
                                    public void subscribe(@NonNull final SingleEmitter<AuthData> e) throws Exception {
                                        // Create a Message
                                        Message msg = Message.obtain(
                                                null,
                                                BindingConstants.MSG_LOGIN,
                                                reAuth ? 1 : 0,
                                                0
                                        );
                                        // Create a Messenger for the response
                                        msg.replyTo = new Messenger(new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                // Only the login response code is handled; any other
                                                // code falls to the default Handler behaviour.
                                                switch(msg.what) {
                                                    case BindingConstants.MSG_LOGIN_RESPONSE: {
                                                        Bundle data = msg.getData();
                                                        String user = data.getString(BindingConstants.EXTRA_USER);
                                                        // Unlike login, a present user string is parsed and
                                                        // emitted with no blank or token check.
                                                        if(user == null) e.onError(new RuntimeException("No User"));
                                                        else e.onSuccess(
                                                                new Gson().fromJson(
                                                                        user,
                                                                        AuthData.class
                                                                )
                                                        );
                                                        break;
                                                    }
                                                    default: {
                                                        super.handleMessage(msg);
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                        // Send
                                        messenger.send(msg);
                                    }
                                });
                            }
                        })
                        .compose(Result.transform())
                        .firstOrError()
                );
    }

    /**
     * Emits a Messenger for each connected bind event that carries a binder; BIND_AUTO_CREATE has
     * Android start the service if it is not running.
     */
    private static Observable<Messenger> bindToServiceForMethodCall(Context context, ComponentName service) {
        return Single.just(new Intent().setComponent(service)) // Create the binding intent.
                .flatMapObservable(intent
                        -> RxService.bind(context, intent, Context.BIND_AUTO_CREATE) //Bind to the service
                        .compose(RxService.BindEvent.connected())
                        .filter(event -> event.binder != null)
                        .map(event -> event.binder)
                        .map(Messenger::new) //Create the messenger
                );
    }

    /**
     * err is null when logout succeeded.
     */
    public interface LogoutCallback {
        void onResult(Throwable err);
    }

    /**
     * Receives the parsed user on success or a null user with the error.
     */
    public interface LoginCallback {
        void onResult(AuthData user, Throwable err);
    }

    /**
     * Same shape as LoginCallback, used by getAuth.
     */
    public interface AuthCallback {
        void onResult(AuthData data, Throwable error);
    }

    /***
     * Message codes and extras used to talk to the account service.
     */
    public static final class BindingConstants{

        /**
         * Extra to hold the Serialized AuthData object
         */
        public static final String EXTRA_USER = "EXTRA_USER";

        /**
         * Define the msg on the service to login a user.
         */
        public static final int MSG_LOGIN = 1;

        /**
         * The message code for the login response.
         */
        public static final int MSG_LOGIN_RESPONSE = 1;

        /**
         * Define the msg on the service to logout a user.
         */
        public static final int MSG_LOGOUT = 2;

        /**
         * The message code for the logout response.
         */
        public static final int MSG_LOGOUT_RESPONSE = 2;
    }

    /***
     * This class is the structure to hold a users auth data.
     */
    public final static class AuthData implements Serializable {
        /**
         * Gson fills these fields from the JSON keys named in the annotations, not from the field
         * names.
         */
        @SerializedName("authZToken")
        public final String token;

        @SerializedName("channelLineup")
        public final String[] channelLineup;

        @SerializedName("errorMessage")
        public final String errorMessage;

        /**
         * Success form: errorMessage stays null.
         */
        public AuthData(String token, String[] channelLineup) {
            this.token = token;
            this.channelLineup = channelLineup;
            this.errorMessage = null;
        }

        /**
         * Failure form: token and channelLineup stay null, which login's check still accepts
         * because errorMessage is set.
         */
        public AuthData(String errorMessage){
            this.token = null;
            this.channelLineup = null;
            this.errorMessage = errorMessage;
        }
    }
}
