package de.fendania.shop.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

  private static NetworkResponse response(int status, String body) {
    return new NetworkResponse(status, body.getBytes(), false, 0, new ArrayList<>());
  }

  @Test public void tokenRegistrationSucceedsOnlyWithABodyContaining200() {
    RegisterDeviceTokenRequest request = new RegisterDeviceTokenRequest("t", "o", "s", r -> { }, e -> { });

    assertEquals("https://shop.example/scripts/Push.php?type=2&token=t&oldtoken=o&sess_ident=s", request.getUrl());
    assertTrue(request.parseNetworkResponse(response(202, "status 200")).isSuccess());
    assertFalse(request.parseNetworkResponse(response(200, "refused")).isSuccess());
  }

  @Test public void versionCheckSucceedsOnlyWithStatusExactly200() {
    UpdateVersionRequest request = new UpdateVersionRequest(r -> { }, e -> { });

    assertEquals("0", request.parseNetworkResponse(response(200, "0")).result);
    assertFalse(request.parseNetworkResponse(response(204, "0")).isSuccess());
    assertTrue(request.getHeaders().get("User-agent").startsWith("Android-Shop App /2.0.8 /"));
  }
}
