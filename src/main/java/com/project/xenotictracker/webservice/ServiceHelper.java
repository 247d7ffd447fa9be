/*
 * Builds one Retrofit client on first use and hands the same one out afterwards. Each endpoint
 * returns the raw response text, so callers parse any JSON themselves. Path values go into the URL
 * in decimal: getRenewPrice(7) asks for renew/prices/7.
 */
package com.project.xenotictracker.webservice;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class ServiceHelper {

    private static Service service;

    /**
     * The server's address is the system property "server.url", by default this machine.
     */
    public static Service getInstance() {
        // The property is read only while no client exists; setting server.url later does not
        // affect the cached client.
        if (service == null)
            service = new Retrofit.Builder()
                    .baseUrl(System.getProperty("server.url", "http://localhost:8080/"))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build()
                    .create(Service.class);
        return service;
    }

    public interface Service {

        @GET("renew/prices/{userPkId}")
        Call<String> getRenewPrice(@Path("userPkId") int userPkId);

        @GET("renew/banks")
        Call<String> getRenewsBank();

        @POST("renew/emergency/{deviceId}")
        Call<String> emergencyRenew(@Path("deviceId") Integer deviceId);

        /** The answer is the address of the bank's payment page. */
        @FormUrlEncoded
        @POST("renew/buy")
        Call<String> buyAccount(@Field("priceId") int priceId, @Field("deviceId") Integer deviceId, @Field("bankId") int bankId);
    }
}
