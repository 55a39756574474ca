/*
 * Checks WXEntryActivity with hand-over intents built by Example.wxIntent. Each SDK response
 * becomes one broadcast of its fields, and a second hand-over that arrives through onNewIntent is
 * handled as well. Show-message and get-message requests open the entrance activity, and the
 * show-message request also answers the page's mini-program listener.
 */
package com.g316522678.jnh.wxapi;

import static com.g316522678.jnh.Example.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.g316522678.jnh.Example;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * The prefix of each printed broadcast line; the extras JSON follows it.
     */
    private static final String SHARE = "broadcast com.g316522678.jnh.weixinshare ";

    @Test
    public void eachResponseIsBroadcastWithItsFields() throws Exception {
        // One broadcast per response, in step order. The subscribe step's templateID comes back as
        // templateId after the round trip through messageExt, and errCode -2 passes through
        // unchanged.
        assertEquals(List.of(SHARE + "{\"errCode\":0,\"msg\":null,\"code\":\"C1\",\"type\":1}",
                SHARE + "{\"errCode\":0,\"extMsg\":\"E1\",\"msg\":null,\"type\":19}",
                SHARE + "{\"errCode\":0,\"action\":\"confirm\",\"openId\":\"O\",\"reserved\":\"R\",\"msg\":null,"
                        + "\"type\":18,\"scene\":7,\"templateId\":\"T\"}",
                SHARE + "{\"errCode\":-2,\"msg\":null,\"type\":2}"),
                play("wx SendAuth.Resp {\"errCode\":0,\"code\":\"C1\"}", "wx WXLaunchMiniProgram.Resp {\"extMsg\":\"E1\"}",
                        "wx SubscribeMessage.Resp {\"templateID\":\"T\",\"action\":\"confirm\",\"openId\":\"O\","
                                + "\"scene\":7,\"reserved\":\"R\"}",
                        "wx SendMessageToWX.Resp {\"errCode\":-2}"));
    }

    @Test
    public void secondHandOverGoesThroughOnNewIntent() throws Exception {
        Example example = new Example().start();
        // The first intent creates the activity, and the second reaches the same instance through
        // newIntent.
        Robolectric.buildActivity(WXEntryActivity.class, example.wxIntent("SendAuth.Resp", "{\"code\":\"C1\"}"))
                .setup().newIntent(example.wxIntent("WXLaunchMiniProgram.Resp", "{\"extMsg\":\"E2\"}"));
        // The broadcasts from both deliveries accumulate on the application, so exactly two must
        // be recorded, the later carrying E2.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("E2", sent.get(1).getStringExtra("extMsg"));
    }

    @Test
    public void showMessageGoesToPageAndEntrance() throws Exception {
        // extInfo X1 reaches the page callback as app_params, then reaches the entrance activity
        // as a wx_arguments string holding the same JSON.
        assertEquals(List.of("callback ret={\"app_params\":\"X1\"} err=null",
                "started com.uzmap.pkg.EntranceActivity {\"wx_arguments\":\"{\\\"app_params\\\":\\\"X1\\\"}\"}"),
                play("wx ShowMessageFromWX.Req {\"extInfo\":\"X1\"}"));
    }

    @Test
    public void showMessageWithoutListenerStillOpensEntrance() throws Exception {
        Example example = new Example().start();
        // Cleared after start, because start sets it; with no listener no callback line appears,
        // but the entrance still opens.
        UzWx.miniToApp = null;
        example.step("wx ShowMessageFromWX.Req {\"extInfo\":\"X1\"}");
        assertEquals(List.of("started com.uzmap.pkg.EntranceActivity {\"wx_arguments\":\"{\\\"app_params\\\":\\\"X1\\\"}\"}"),
                example.out);
    }

    @Test
    public void getMessageOpensEntranceWithWeChatsExtras() throws Exception {
        List<String> out = play("wx GetMessageFromWX.Req {\"transaction\":\"T3\"}");
        // Only the transaction extra is pinned, but the line must still be the only output and
        // must name the entrance activity.
        assertEquals(1, out.size());
        assertTrue(out.get(0).startsWith("started com.uzmap.pkg.EntranceActivity {")
                && out.get(0).contains("\"_wxapi_basereq_transaction\":\"T3\""));
    }
}
