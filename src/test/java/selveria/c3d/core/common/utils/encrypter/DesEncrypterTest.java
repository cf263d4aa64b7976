/*
 * Checks the DesEncrypter round trip: text encrypted with a pass phrase decrypts to the same text
 * only with that phrase, and decrypt answers null for input that is not Base64.
 */
package selveria.c3d.core.common.utils.encrypter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DesEncrypterTest
{
    @Test
    public void decryptGivesBackWhatEncryptGaveOnlyWithTheSamePassPhrase()
    {
        // The accented character checks that non-ASCII text survives the round trip.
        String secret = "db-password \u00e9";
        String encrypted = new DesEncrypter("pass phrase").encrypt(secret);

        assertNotEquals(secret, encrypted);
        assertEquals(secret, new DesEncrypter("pass phrase").decrypt(encrypted));
        assertNotEquals(secret, new DesEncrypter("other phrase").decrypt(encrypted));
    }

    @Test
    public void decryptOfTextThatIsNotBase64GivesNull()
    {
        assertNull(new DesEncrypter("pass phrase").decrypt("not base64 !"));
    }
}
