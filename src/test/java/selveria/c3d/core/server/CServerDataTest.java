package selveria.c3d.core.server;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class CServerDataTest {

	@Test
	public void passwordIsDecodedOnlyWhenItCarriesTheEncryptionPrefix() {
		String encoded = Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8));
		CServerData encrypted = new CServerData("srv", "localhost", "5432", "user", CServerData.PASSWORD_ENCRYPTION_PREFIX + encoded, "catalog");
		CServerData plain = new CServerData("srv", "localhost", "5432", "user", "s3cret", "catalog");

		assertEquals("s3cret", encrypted.getPassword());
		assertEquals("s3cret", encrypted.getPassword());
		assertEquals("s3cret", plain.getPassword());
	}
}
