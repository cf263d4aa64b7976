/*
 * Contract for producing a serial key from text and validating a key against it.
 */
package selveria.c3d.core.utils;

public interface ISerialKeyGenerator
{
	public String ID="SERIALKEYGENERATOR";
	public String generateSerialNumber(String data);
	public boolean validateSerialNumber(String data,String key);
}
