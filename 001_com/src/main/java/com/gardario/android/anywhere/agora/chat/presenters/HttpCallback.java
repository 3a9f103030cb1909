package com.gardario.android.anywhere.agora.chat.presenters;

import com.gardario.android.anywhere.agora.chat.models.HttpResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Unwraps the HttpResponse envelope for the presenters: onResult gets the result of an "0x0" reply
 * that has one; every other outcome reaches onError as text.
 */
abstract class HttpCallback<T> implements Callback<HttpResponse<T>> {

    @Override
    public void onResponse(Call<HttpResponse<T>> call, Response<HttpResponse<T>> response) {
        HttpResponse<T> body = response.body();
        if (body == null) {
            onError("HTTP " + response.code());
        } else if (!"0x0".equals(body.getErrorCode()) || body.getResult() == null) {
            onError(body.getErrorCode() + ":" + body.getErrorInfo());
        } else {
            onResult(body.getResult());
        }
    }

    @Override
    public void onFailure(Call<HttpResponse<T>> call, Throwable t) {
        onError(t.getMessage());
    }

    abstract void onResult(T result);

    abstract void onError(String errorInfo);
}
