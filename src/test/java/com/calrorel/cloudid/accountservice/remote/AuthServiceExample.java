package com.calrorel.cloudid.accountservice.remote;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.calrorel.cloudid.accountservice.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The library's start, run by: mvn -q test -Dtest=AuthServiceExample
 * It does the host's part (the stand-in account service of stubs/, registered for the service's
 * ComponentName, and the main Looper idled after each call), then logs in, re-authenticates and
 * logs out as an app would, printing what each returned.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthServiceExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                AuthService.getServiceForPackageName("com.dish.accountservice"),
                Robolectric.setupService(Service.class).onBind(null));

        AuthService.login(app, (user, err) -> System.out.println(err != null ? "login failed: " + err
                : "login: token " + user.token + ", channel lineup " + Arrays.toString(user.channelLineup)));
        shadowOf(getMainLooper()).idle();

        AuthService.getAuth(app, true).subscribe(
                result -> System.out.println("re-auth: token " + result.data.token),
                err -> System.out.println("re-auth failed: " + err));
        shadowOf(getMainLooper()).idle();

        AuthService.logout(app, err -> System.out.println("logout: " + (err == null ? "done" : err)));
        shadowOf(getMainLooper()).idle();
    }
}
