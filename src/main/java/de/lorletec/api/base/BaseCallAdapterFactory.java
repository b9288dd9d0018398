package de.lorletec.api.base;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.UnknownHostException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;

import de.lorletec.api.model.common.ApiError;

/**
 * Adapts API methods that return BaseCall&lt;T&gt;: the call is executed at once on the calling
 * thread and its body returned as BaseCall.data. Every failure becomes an ApiException whose
 * BaseApiResponse is the server's error body, or else the HTTP status and message; exceptions
 * give code 1 for an unknown host (no internet) and 0 otherwise. Other return types (e.g. Call)
 * are left to Retrofit's default adapter.
 */
public class BaseCallAdapterFactory extends CallAdapter.Factory {

    private final Gson gson;

    private BaseCallAdapterFactory(Gson gson) {
        this.gson = gson;
    }

    public static BaseCallAdapterFactory create(Gson gson) {
        return new BaseCallAdapterFactory(gson);
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != BaseCall.class) {
            return null;
        }
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("BaseCall must be parameterized as BaseCall<Foo>");
        }
        final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, BaseCall<Object>>() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public BaseCall<Object> adapt(Call<Object> call) {
                return new BaseCall<>(execute(call));
            }
        };
    }

    private <T> T execute(Call<T> call) throws ApiException {
        Response<T> response;
        try {
            response = call.execute();
        } catch (UnknownHostException e) {
            throw new ApiException(new BaseApiResponse(ApiError.UNKNOWN_HOST, e.getMessage()), e);
        } catch (IOException | RuntimeException e) {
            throw new ApiException(new BaseApiResponse(0, e.getMessage()), e);
        }
        if (response.isSuccessful()) {
            return response.body();
        }

        ResponseBody errorBody = response.errorBody();
        BaseApiResponse error = null;
        if (errorBody != null) {
            try {
                error = gson.fromJson(errorBody.charStream(), BaseApiResponse.class);
            } catch (JsonParseException e) {
                throw new ApiException(new BaseApiResponse(response.code(), e.getMessage()), e);
            } finally {
                errorBody.close();
            }
        }
        if (error == null) {
            error = new BaseApiResponse(response.code(), response.message());
        } else if (error.code == 0) {
            // an error body without its own code gets the HTTP status
            error.code = response.code();
        }
        throw new ApiException(error, null);
    }
}
