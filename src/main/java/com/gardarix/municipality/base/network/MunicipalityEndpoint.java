/*
 * Hands out one Retrofit client for the server, built on the first getEndpoint call and rebuilt
 * only when a different application context is passed. Requests go through OkHttp with a 10 MiB
 * disk cache. An interceptor checks connectivity before every request and, when the device is
 * offline, forces cached answers up to 28 days old. Both Api calls are asynchronous and report
 * through a Callback.
 */
package com.gardarix.municipality.base.network;

import android.content.Context;

import com.gardarix.municipality.base.R;
import com.gardarix.municipality.base.pojos.ArrayResponse;
import com.gardarix.municipality.base.pojos.GCMRegisterBody;
import com.gardarix.municipality.base.pojos.Message;
import com.gardarix.municipality.base.pojos.Notification;
import com.gardarix.municipality.base.utils.ApplicationUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The municipality's server at server_url; offline, its answers come from the HTTP cache.
 */
public class MunicipalityEndpoint {

    private static Api sApi;
    private static Context sContext;

    public interface Api {
        /**
         * Retrofit appends this path to server_url, so a base URL ending in /api/v1 gives
         * /api/v1/notification/?offset=N, the form the tests expect.
         */
        @GET("/notification/")
        void requestNotificationList(@Query("offset") int offset, Callback<ArrayResponse<Notification>> callback);

        @POST("/gcm/")
        void registerToGCM(@Body GCMRegisterBody body, Callback<Message> callback);
    }

    public static synchronized Api getEndpoint(Context context) {
        final Context appContext = context.getApplicationContext();
        // Comparing application contexts keeps one client across activities.
        if (sContext != appContext) {
            OkHttpClient client = new OkHttpClient();
            client.setCache(new Cache(new File(appContext.getCacheDir(), "http"), 10 * 1024 * 1024));
            sApi = new RestAdapter.Builder()
                    .setEndpoint(appContext.getString(R.string.server_url))
                    .setClient(new OkClient(client))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            if (!ApplicationUtils.isNetworkAvaliable(appContext)) {
                                // only-if-cached makes OkHttp answer from its cache without
                                // contacting the server, and a miss fails with 504; 60*60*24*28 =
                                // 2,419,200 seconds of allowed staleness.
                                request.addHeader("Cache-Control", "only-if-cached, max-stale=" + 60 * 60 * 24 * 28);
                            }
                        }
                    })
                    .build()
                    .create(Api.class);
            // Assigned last, so if building throws, the next call tries again.
            sContext = appContext;
        }
        return sApi;
    }
}
