/*
 * Builds one shared Retrofit client for the app's server on first use: an OkHttp client with basic
 * request logging and 60-second connect and read timeouts, a base URL from a JVM property or the
 * fixed default, and Gson for JSON conversion.
 */
package ixvilor.mobile.simprega.API;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class API {
    public static final String BASE_URL = "https://app.example/mobile.php/simprega/";
    private static Retrofit retrofit = null;

    public static Retrofit getApi(){
        if(retrofit == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Bodies carry credentials, so only request lines are logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit
                    .Builder()
                    // the JVM property simprega.api.url points the app at another server
                    .baseUrl(System.getProperty("simprega.api.url", BASE_URL))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        // Later calls return this same instance, so the base URL property is read only once, when
        // the client is first built.
        return retrofit;
    }


}
