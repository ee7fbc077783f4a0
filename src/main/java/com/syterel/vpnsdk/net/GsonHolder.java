/*
 * Holds one Gson instance that SdkHttpClient reuses for request-body conversion.
 */
package com.syterel.vpnsdk.net;

import com.google.gson.Gson;

/**
 * 共享的 Gson 单例。
 */
final class GsonHolder {
    static final Gson GSON = new Gson();

    private GsonHolder() {
    }
}
