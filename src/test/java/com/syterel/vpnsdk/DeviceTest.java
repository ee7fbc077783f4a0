/*
 * Tests device identity and the HTTP client directly against VpnTestBase's MockWebServer, whose
 * dispatcher answers 401 to any request without a satoken header. The id test builds fresh
 * providers on the same application to show the id outlives each instance until clear() is called.
 * The bind test builds the facade only so that VpnController holds a DeviceManager, then calls
 * register() directly.
 */
package com.syterel.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syterel.vpnsdk.core.VpnController;
import com.syterel.vpnsdk.device.DeviceIdProvider;
import com.syterel.vpnsdk.device.DeviceManager;
import com.syterel.vpnsdk.net.SdkHttpClient;

import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 9 and 10: device identity, authenticated HTTP; and the "already yours" bind rule. */
public class DeviceTest extends VpnTestBase {

    @Test
    public void deviceIdSurvivesANewProviderUntilCleared() {
        // Every provider here is a new instance, so a matching id must come from storage reached
        // through the application.
        String id = new DeviceIdProvider(app).getDeviceId();
        assertEquals(id, new DeviceIdProvider(app).getDeviceId());
        new DeviceIdProvider(app).clear();
        assertNotEquals(id, new DeviceIdProvider(app).getDeviceId());
    }

    @Test
    public void tokenGoesInTheHeaderQueryAndBodyAndA401IsAnError() throws Exception {
        String base = "http://127.0.0.1:" + http.getPort();
        SdkHttpClient client = new SdkHttpClient(base, () -> "tok-1");
        client.getSync("/udp-config");
        RecordedRequest get = http.takeRequest();
        assertEquals("tok-1", get.getHeader("satoken"));
        assertEquals("tok-1", get.getRequestUrl().queryParameter("apiKey"));
        // A token and a query value containing a space, ampersand, equals sign and a non-ASCII
        // letter must both come back exactly when the server parses the URL, which checks that
        // they are encoded.
        new SdkHttpClient(base, () -> "a b&c=d").getSync("/udp-config", Map.of("q", "é 1"));
        get = http.takeRequest();
        assertEquals("a b&c=d", get.getRequestUrl().queryParameter("apiKey"));
        assertEquals("é 1", get.getRequestUrl().queryParameter("q"));
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", "d-1");
        client.postSync("/device/bind", body);
        RecordedRequest post = http.takeRequest();
        assertEquals("tok-1", post.getHeader("satoken"));
        // The token must also appear in the JSON body next to the caller's own fields.
        JsonObject sent = JsonParser.parseString(post.getBody().readUtf8()).getAsJsonObject();
        assertEquals("tok-1", sent.get("apiKey").getAsString());
        assertEquals("d-1", sent.get("deviceId").getAsString());
        // A provider that returns null must end in an IOException whose message is exactly 401
        // Unauthorized.
        IOException e = assertThrows(IOException.class, () -> new SdkHttpClient(base, () -> null).getSync("/udp-config"));
        assertEquals("401 Unauthorized", e.getMessage());
    }

    @Test
    public void bindAnsweringAlreadyYoursCountsAsRegistered() {
        // The message says the device already belongs to the current user; even with code 500 this
        // must count as success, with the locally stored id.
        answers.put("/device/bind", "{\"code\":500,\"message\":\"设备已属于当前用户\"}");
        builder().build();
        DeviceManager.Result result = VpnController.get().getDeviceManager().register();
        assertTrue(result.success);
        assertEquals(new DeviceIdProvider(app).getDeviceId(), result.deviceId);
    }
}
