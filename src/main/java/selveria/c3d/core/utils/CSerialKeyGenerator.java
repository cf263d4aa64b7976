/*
 * Derives a serial key for a company name and checks a given key against it by deriving it again.
 * generateKey hashes the name with MD2, MD5 and SHA1, joins the upper-cased hex results and picks
 * 19 characters at fixed positions into four dash-separated groups. validateSerialNumber compares
 * the supplied key with that result, so both calls must see identical input.
 */
package selveria.c3d.core.utils;

import com.selveria.c3d.core.context.CAppObject;

import java.security.MessageDigest;

public class CSerialKeyGenerator extends CAppObject implements ISerialKeyGenerator
{
	public static void main(String[] args)
	{
		CSerialKeyGenerator g = new CSerialKeyGenerator();

		// The key has the form XXXX-XXXXX-XXXX-XXXXX: 4, 5, 4 and 5 picked characters, 21
		// characters in all.
		String key = g.generateSerialNumber("ExampleCorp");

		boolean validated = g.validateSerialNumber("ExampleCorp", key);

		System.out.println("Generated serial for ExampleCorp=" + key);

		System.out.println("Validating serial for ExampleCorp=" + validated);

		key = g.generateSerialNumber("SampleCo");

		validated = g.validateSerialNumber("SampleCo", key);

		System.out.println("Generated serial for SampleCo=" + key);

		System.out.println("Validating serial for SampleCo=" + validated);
	}

	public String generateSerialNumber(String companyName)
	{
		return generateKey(companyName);
	}

	public boolean validateSerialNumber(String companyName, String serialKey)
	{
		// If hashing fails, the expected key is "", so only an empty serialKey validates. A null
		// serialKey throws NullPointerException.
		if (serialKey.equals(generateKey(companyName)))
			return true;
		return false;
	}

	private String generateKey(String companyName)
	{
		String s = "";
		try
		{
			// Each hash string is a fixed prefix followed by the digest hex: 32 hex characters for
			// MD2 and MD5, 40 for SHA1.
			s = calculateSecurityHash(companyName, "MD2");
			s += calculateSecurityHash(companyName, "MD5");
			s += calculateSecurityHash(companyName, "SHA1");
			s = s.toUpperCase();
		}
		catch (Exception mdse)
		{
			return "";
		}

		// Every picked index must be below the joined string's length. Index 104 is the highest
		// used.
		return "" + s.charAt(32) + s.charAt(76) + s.charAt(100) + s.charAt(50) + "-" + s.charAt(81) + s.charAt(104) + s.charAt(88) + s.charAt(97) + s.charAt(98) + "-" + s.charAt(36) + s.charAt(37) + s.charAt(55) + s.charAt(56) + "-" + s.charAt(27) + s.charAt(53) + s.charAt(102) + s.charAt(15) + s.charAt(99);
	}

	private String calculateSecurityHash(String text, String algorithm) throws Exception
	{
		// The bytes use the platform default charset, so keys for non-ASCII names can differ
		// between platforms.
		byte[] bytes = text.getBytes();
		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(bytes);
		byte[] digest = md.digest();
		String r = "SERIAL_KEY_SALT_PLACEHOLDER___";

		for (int i = 0; i < digest.length; i++)
		{
			int value = digest[i] & 0xFF;

			// Pads to two digits per byte: 0x0A gives "a", which becomes "0a" and keeps all
			// positions fixed.
			if (Integer.toHexString(value).length() == 1)
				r += "0";
			r += Integer.toHexString(value);
		}

		return r;
	}
}
