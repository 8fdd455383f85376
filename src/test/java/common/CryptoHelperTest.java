/*
 * Round-trips a multi-line body holding Cyrillic text and the #\# escape through CryptoHelper's
 * encrypt and decrypt with one key and IV.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    static final String KEY = "0123456789abcdef";
    static final String IV = "fedcba9876543210";

    @Test
    public void encryptedTextDecryptsToTheOriginal() throws Exception {
        String body = "phone=79001234567\ncomment=Подъезд 2#\\#код 15";
        String cipherText = CryptoHelper.getInstance().encrypt(body, KEY, IV);

        assertNotEquals(body, cipherText);
        // The cipher text uses only Base64 characters, so it fits in a text body.
        assertTrue(cipherText.matches("[A-Za-z0-9+/=]+"));
        assertEquals(body, CryptoHelper.getInstance().decrypt(cipherText, KEY, IV));
    }
}
