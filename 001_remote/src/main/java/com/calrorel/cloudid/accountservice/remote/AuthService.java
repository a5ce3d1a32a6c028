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
import com.calrorel.rxandroid.binding.RxService;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.Serializable;

public class AuthService {
	private static final String PACKAGE_NAME_AUTH_SERVICE = "com.calrorel.cloudid.accountservice";
	private static final String CLASS_NAME_AUTH_SERVICE = "Service";
	
	private static final int MSG_LOGIN = 1;
	private static final int MSG_LOGIN_RESPONSE = 2;
	
	private static final String EXTRA_USER = "EXTRA_USER";
	
	/**
	 * Resolves to package "com.calrorel.cloudid.accountservice" and class
	 * "com.calrorel.cloudid.accountservice.Service".
	 */
	private static final ComponentName AUTH_SERVICE = new ComponentName(
			PACKAGE_NAME_AUTH_SERVICE,
			String.format("%1s.%2s", PACKAGE_NAME_AUTH_SERVICE, CLASS_NAME_AUTH_SERVICE)
	);
	
	/**
	 * The callback gets data with a null error on success, or a null data with the throwable on
	 * failure.
	 */
	public static void getAuth(Context context, boolean reAuth, final AuthCallback callback) {
		getAuth(context, reAuth).subscribe(new Consumer<Result<AuthData>>() {
			@Override
			public void accept(@NonNull Result<AuthData> result) throws Exception {
				callback.onResult(result.data, null);
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(@NonNull Throwable throwable) throws Exception {
				callback.onResult(null, throwable);
			}
		});
	}
	
	/**
	 * Binds with BIND_AUTO_CREATE so the service starts if it isn't running, and emits only the
	 * first response or an error.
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
												MSG_LOGIN,
												reAuth ? 1 : 0,
												0
										);
										// Create a Messenger for the response
										msg.replyTo = new Messenger(new Handler() {
											// Handler() takes the calling thread's Looper, so the
											// subscribing thread must have one.
											@Override
											public void handleMessage(Message msg) {
												switch(msg.what) {
													case MSG_LOGIN_RESPONSE: {
														Bundle data = msg.getData();
														String user = data.getString(EXTRA_USER);
														// A reply without EXTRA_USER fails the Single
														// instead of emitting empty auth data.
														if(user == null) e.onError(new RuntimeException("No User"));
														else e.onSuccess(
																new Gson().fromJson(
																		user,
																		AuthData.class
																)
														);
														break;
													}
													// Other message codes are ignored, and the Single
													// keeps waiting for a login response.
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
	
	public static final class AuthData implements Serializable {
		/**
		 * Field names follow the JSON keys in the service's reply.
		 */
		@SerializedName("authZToken") public final String token;
		@SerializedName("channelLineup") public final String[] channelLineup;
		
		public AuthData(final String token, final String[] channelLineup) {
			this.token = token;
			this.channelLineup = channelLineup;
		}
	}
	
	public interface AuthCallback {
		void onResult(AuthData data, Throwable error);
	}
}
