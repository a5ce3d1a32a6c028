/*
 * Stand-in for the account service app, a sign-in service that is not rebuilt here. It answers
 * AuthService's messages as that app's bound service would: MSG_LOGIN with the EXTRA_USER JSON of
 * an AuthData (a new token at the first login and at a re-auth, arg1 = 1), MSG_LOGOUT by
 * forgetting the token.
 */
package com.calrorel.cloudid.accountservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.calrorel.cloudid.accountservice.remote.AuthService.AuthData;
import com.calrorel.cloudid.accountservice.remote.AuthService.BindingConstants;
import com.google.gson.Gson;

import java.util.UUID;

public class Service extends android.app.Service {

    public String token;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message reply;
            if (msg.what == BindingConstants.MSG_LOGIN) {
                if (token == null || msg.arg1 == 1) {
                    token = UUID.randomUUID().toString();
                }
                reply = Message.obtain(null, BindingConstants.MSG_LOGIN_RESPONSE);
                Bundle data = new Bundle();
                data.putString(BindingConstants.EXTRA_USER,
                        new Gson().toJson(new AuthData(token, new String[] {"101", "102"})));
                reply.setData(data);
            } else if (msg.what == BindingConstants.MSG_LOGOUT) {
                token = null;
                reply = Message.obtain(null, BindingConstants.MSG_LOGOUT_RESPONSE);
            } else {
                return;
            }
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
