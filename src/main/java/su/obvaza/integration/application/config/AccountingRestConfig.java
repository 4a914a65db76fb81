/*
 * Produces a Retrofit client for the accounting REST API, backed by an OkHttp client that can add
 * HTTP Basic authentication, logs traffic and applies connect and read timeouts. Gson converts
 * request and response bodies, and the returned bean is a proxy implementing AccountingRestApi.
 */
package su.obvaza.integration.application.config;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.obvaza.integration.obvaza.rest.AccountingRestApi;

/**
 * Configuration of the Accounting REST API.
 */
@Configuration
public class AccountingRestConfig {

    @Bean
    public AccountingRestApi accountingRestApi(
            @Value("${rest.accounting.url: http://localhost:38054/ACC/}") String baseUrl,
            @Value("${rest.accounting.loggingInterceptor.level: BASIC}") HttpLoggingInterceptor.Level level,
            @Value("${rest.accounting.timeout.connect: 10}") long connectTimeout,
            @Value("${rest.accounting.timeout.read: 30}") long readTimeout,
            @Value("${rest.accounting.username:}") String username,
            @Value("${rest.accounting.password:}") String password
    ) {
        // Application interceptors run in the order they are added, so the Authorization header is
        // already set when the logging interceptor sees the request. Timeouts are in seconds: by
        // default 10 to connect and 30 to read.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(getBasicAuthInterceptor(username, password))
                .addInterceptor(new HttpLoggingInterceptor().setLevel(level))
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();

        return retrofit.create(AccountingRestApi.class);
    }

    @NotNull
    private static Interceptor getBasicAuthInterceptor(String username, String password) {
        // A username that is empty or only whitespace, as the default is, sends each request
        // unchanged and ignores the password; otherwise the request is rebuilt with a Basic header
        // encoding username:password, replacing any Authorization header it already had.
        return chain -> {
            Request originalRequest = chain.request();
            if (StringUtils.isBlank(username)) {
                return chain.proceed(originalRequest);
            }
            Request.Builder authenticatedRequest = originalRequest
                    .newBuilder()
                    .header("Authorization", Credentials.basic(username, password));
            return chain.proceed(authenticatedRequest.build());
        };
    }

}
