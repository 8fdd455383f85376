/*
 * Logs in and works through the service desk: it fetches three themes for order key (1, 2, 0) and
 * sends a message on theme 2. It then fetches two replies from the URL named in the config. After
 * the first reply is marked read, fetching again returns none.
 */
package ru.calbeto.maximaclient.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.api.response.BaseResponse;
import app.api.response.ConfigResponse;
import app.api.response.ParamListResponse;
import app.api.response.SupportRepliesResponse;
import ru.calbeto.maximaclient.app.order.OrderKey;

/**
 * The service desk through ServerApi2 against the stand-in: themes, a message, its answer read.
 */
public class ServiceDeskTest extends ServerApi2TestBase {

    @Test
    public void serviceDesk() throws Exception {
        login("");
        ParamListResponse themes = ParamListResponse.parse(ok(cb -> api.requestServiceDeskThemes(id(), address, new OrderKey(1, 2, 0), cb)));
        assertEquals(3, themes.params.size());
        BaseResponse sent = BaseResponse.fromResponse(ok(cb -> api.sendServiceDeskMessage(id(), address, 2, "Не списались бонусы", null, new OrderKey(1, 2, 0), cb)));
        assertFalse(sent.isFailed());

        // The replies are read from the config's serviceDeskUrl rather than from address, so the
        // config is requested first.
        String url = ConfigResponse.wrap(ok(cb -> api.sendConfigRequest(id(), address, cb))).serviceDeskUrl;
        SupportRepliesResponse replies = SupportRepliesResponse.parse(ok(cb -> api.sendServiceDeskRequest(id(), url, cb)));
        assertEquals(2, replies.getReplies().size());
        assertTrue(replies.getReplies().get(0).content.contains("Оплата и бонусы"));

        // The first reply's id is passed as text, built by string concatenation.
        assertFalse(BaseResponse.fromResponse(ok(cb -> api.markServiceDeskRepliesRead(id(), address, "" + replies.getReplies().get(0).id, cb))).isFailed());
        // The same URL is fetched again, and it now returns zero replies where it returned two
        // before the mark.
        assertEquals(0, SupportRepliesResponse.parse(ok(cb -> api.sendServiceDeskRequest(id(), url, cb))).getReplies().size());
    }
}
