/*
 * Checks the response parsers on bodies stored into an HttpRequest as if a server had sent them:
 * key/value line bodies, JSON with a result flag and a data object, a body that is not JSON, and a
 * JSON reply wrapped in a response object.
 */
package app.api.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.net.HttpRequest;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    /**
     * Request id 1 with no callback; storeResponse puts the body where the parsers read it, so no
     * network is involved.
     */
    static HttpRequest answered(String body) {
        HttpRequest request = new HttpRequest(1, "http://127.0.0.1/", null);
        request.storeResponse(body);
        return request;
    }

    @Test
    public void errorLineFailsAKeyValueBody() {
        // An ERROR line among other lines fails the whole response, and each #\# in its value
        // becomes a newline.
        BaseResponse response = BaseResponse.fromResponse(answered("id=7\nERROR=Неверный#\\#код"));

        assertTrue(response.isFailed());
        assertEquals("Неверный\nкод", response.getErrorMessage());
    }

    @Test
    public void keyValueLinesBecomeParams() {
        ParamListResponse response = ParamListResponse.parse(answered("1=Оплата\n2=Водитель#\\#и машина"));

        assertFalse(response.isFailed());
        assertEquals(2, response.params.size());
        // Lines keep their order and the number before = becomes the id, so the second line has id
        // 2.
        assertEquals(2, response.params.get(1).id);
        assertEquals("Водитель\nи машина", response.params.get(1).name);
    }

    @Test
    public void jsonPayloadIsReadFromData() {
        UserProfileResponse response = UserProfileResponse.fromObject(answered(
                "{\"result\":\"OK\",\"data\":{\"uid\":\"u1\",\"phone\":\"79001234567\",\"name\":\"Иван\","
                        + "\"extra_message\":\"строка1#\\#строка2\"}}"));

        assertFalse(response.isFailed());
        assertEquals("79001234567", response.getPhone());
        assertEquals("Иван", response.name);
        // The same #\# unescaping applies to strings inside the JSON payload.
        assertEquals("строка1\nстрока2", response.extraMessage2);
    }

    @Test
    public void jsonErrorKeepsCodeAndMessageAndSkipsThePayload() {
        UserProfileResponse response = UserProfileResponse.fromObject(answered(
                "{\"result\":\"ERROR\",\"answer_code\":1001,\"message\":\"Требуется регистрация\",\"data\":{\"uid\":\"u1\"}}"));

        assertTrue(response.hasError());
        assertEquals(1001, response.getErrorCode());
        assertEquals("Требуется регистрация", response.getErrorMessage());
        // Although data carries a uid, an ERROR result leaves the payload unread.
        assertNull(response.getUid());
    }

    @Test
    public void bodyThatIsNotJsonFails() {
        StatusResponse response = StatusResponse.fromObject(answered("<html>502 Bad Gateway</html>"));

        // An HTML error page fails the response instead of throwing.
        assertTrue(response.isFailed());
    }

    @Test
    public void responseEnvelopeIsUnwrappedAndItsErrorFails() {
        DriverCallResponse allowed = DriverCallResponse.fromObject(answered(
                "{\"response\":{\"allow_direct_call\":true,\"message\":\"Звоните водителю\"}}"));
        DriverCallResponse refused = DriverCallResponse.fromObject(answered(
                "{\"response\":{\"result\":\"error\",\"message\":\"Нет связи с водителем\"}}"));

        assertTrue(allowed.allowDirectCall);
        assertEquals("Звоните водителю", allowed.getMessageText());
        // A result of error inside the wrapper fails the response, and its message can still be
        // read.
        assertTrue(refused.isFailed());
        assertEquals("Нет связи с водителем", refused.getMessageText());
    }
}
