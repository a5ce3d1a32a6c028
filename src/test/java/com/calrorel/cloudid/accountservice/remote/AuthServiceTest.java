package com.calrorel.cloudid.accountservice.remote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.calrorel.cloudid.accountservice.Service;
import com.calrorel.cloudid.accountservice.remote.AuthService.AuthData;
import com.calrorel.cloudid.accountservice.remote.AuthService.BindingConstants;
import com.calrorel.rxandroid.Result;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    /**
     * The same component AuthService targets when no ComponentName is given.
     */
    private static final ComponentName DEFAULT = AuthService.getServiceForPackageName("com.dish.accountservice");
    /**
     * A second target with the same service class name but a different package.
     */
    private static final ComponentName NAMED = AuthService.getServiceForPackageName("com.calrorel.cloudid.accountservice");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private Service service;

    @Before
    public void registerService() {
        // A new instance per test starts with a null token, so the first login makes one.
        service = Robolectric.setupService(Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(DEFAULT, service.onBind(null));
    }

    @Test
    public void loginGetsTokenAndLineupFromDefaultAndNamedService() {
        register(NAMED, Robolectric.setupService(Service.class).onBind(null));
        // Outcomes are stored as the AuthData on success, or as the error otherwise.
        AuthService.login(app, (user, err) -> results.add(err == null ? user : err));
        shadowOf(getMainLooper()).idle();
        AuthService.login(app, NAMED, (user, err) -> results.add(err == null ? user : err));
        shadowOf(getMainLooper()).idle();

        AuthData first = (AuthData) results.get(0);
        AuthData second = (AuthData) results.get(1);
        // The service keeps the token it last sent, so a match shows the reply reached the caller
        // unchanged.
        assertEquals(service.token, first.token);
        assertEquals(2, first.channelLineup.length);
        assertNotNull(second.token);
        // Each registered component has its own Service, so the two tokens differ.
        assertNotEquals(first.token, second.token);
    }

    @Test
    public void getAuthKeepsTokenUnlessReAuth() {
        // Two non-reAuth calls get the same token; the reAuth call at 603 sends arg1 = 1, which
        // makes the service replace it.
        AuthService.getAuth(app, false, (data, err) -> results.add(data.token));
        shadowOf(getMainLooper()).idle();
        AuthService.getAuth(app, false, (data, err) -> results.add(data.token));
        shadowOf(getMainLooper()).idle();
        AuthService.getAuth(app, true, (data, err) -> results.add(data.token));
        shadowOf(getMainLooper()).idle();

        assertNotNull(results.get(0));
        assertEquals(results.get(0), results.get(1));
        assertNotEquals(results.get(1), results.get(2));
        assertEquals(service.token, results.get(2));
    }

    @Test
    public void logoutMakesTheServiceForgetTheToken() {
        // Logging in first gives the service a token for the logout to clear.
        AuthService.login(app, (user, err) -> results.add(err));
        shadowOf(getMainLooper()).idle();
        TestObserver<Boolean> logout = AuthService.logout(app).test();
        shadowOf(getMainLooper()).idle();

        assertNull(results.get(0));
        logout.assertResult(true);
        assertNull(service.token);
    }

    @Test
    public void loginTurnsRepliesIntoResults() {
        Message noUser = Message.obtain(null, BindingConstants.MSG_LOGIN_RESPONSE);
        // The reply has no data Bundle, so EXTRA_USER reads as null and login fails with "No
        // User".
        assertEquals("No User", loginAnsweredWith(noUser).fail.getMessage());

        // Neither authZToken nor errorMessage is set, so login fails with the raw JSON in the
        // message.
        Result<AuthData> empty = loginAnsweredWith(userReply("{\"channelLineup\":[\"101\"]}"));
        assertEquals("Failed User:{\"channelLineup\":[\"101\"]}", empty.fail.getMessage());

        // An errorMessage alone counts as success: fail stays null.
        Result<AuthData> denied = loginAnsweredWith(userReply("{\"errorMessage\":\"Not entitled\"}"));
        assertNull(denied.fail);
        assertEquals("Not entitled", denied.data.errorMessage);
    }

    @Test
    public void getAuthFailsWithoutUserAndIgnoresOtherCodes() {
        answer(DEFAULT, Message.obtain(null, BindingConstants.MSG_LOGIN_RESPONSE));
        AuthService.getAuth(app, false, (data, err) -> results.add(err.getMessage()));
        shadowOf(getMainLooper()).idle();
        assertEquals("No User", results.get(0));

        // The first reply uses a code that is not MSG_LOGIN_RESPONSE, so getAuth ignores it and
        // takes the second.
        answer(DEFAULT, Message.obtain(null, 42), userReply("{\"authZToken\":\"t1\"}"));
        TestObserver<Result<AuthData>> auth = AuthService.getAuth(app, true).test();
        shadowOf(getMainLooper()).idle();
        assertEquals("t1", auth.values().get(0).data.token);
    }

    @Test
    public void refusedBindReachesLoginCallbackAsError() {
        // bindService then returns false. Result.fromObservable turns the bind error into a
        // Result, and its fail reaches the callback.
        shadowOf(app).declareComponentUnbindable(NAMED);
        AuthService.login(app, NAMED, (user, err) -> results.add(err));
        shadowOf(getMainLooper()).idle();

        assertNotNull(results.get(0));
    }

    private Result<AuthData> loginAnsweredWith(Message reply) {
        answer(NAMED, reply);
        TestObserver<Result<AuthData>> login = AuthService.login(app, NAMED).test();
        shadowOf(getMainLooper()).idle();
        // login emits a Result even when it fails, so the first value is always present after
        // idling.
        return login.values().get(0);
    }

    private static Message userReply(String json) {
        Message reply = Message.obtain(null, BindingConstants.MSG_LOGIN_RESPONSE);
        Bundle data = new Bundle();
        data.putString(BindingConstants.EXTRA_USER, json);
        reply.setData(data);
        return reply;
    }

    /** Registers for the service a reply handler of the test's own, answering each request with these replies. */
    private void answer(ComponentName component, Message... replies) {
        // Bound to the main Looper, this handler answers only while the test idles.
        Handler handler = new Handler(getMainLooper(), request -> {
            try {
                for (Message reply : replies) {
                    // A fresh copy is sent for each reply, so the same replies can answer every
                    // request.
                    request.replyTo.send(Message.obtain(reply));
                }
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            return true;
        });
        register(component, new Messenger(handler).getBinder());
    }

    private void register(ComponentName component, IBinder binder) {
        // The Intent carries only the component, like the binding Intent AuthService builds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
    }
}
