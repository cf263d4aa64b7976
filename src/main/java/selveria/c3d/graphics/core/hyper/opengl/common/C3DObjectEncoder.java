/*
 * Packs an int identifier into four colour channels in 0..1 and unpacks it again, so an identifier
 * drawn as a colour can be read back. Red, green and blue carry bits 16-23, 8-15 and 0-7, and
 * alpha carries bits 24-31. Encoding adds 1 and decoding subtracts 1, so -1 encodes to all zeros.
 * The Flipped variants store 255 minus each byte.
 */
package selveria.c3d.graphics.core.hyper.opengl.common;

public class C3DObjectEncoder
{

	public static float[] encodeRGBA(int hashCode)
	{
		float result[] = new float[4];
		hashCode++;
		result[0] = ((hashCode >> 16) & 0xFF) / 255.0f;
		result[1] = ((hashCode >> 8) & 0xFF) / 255.0f;
		result[2] = ((hashCode >> 0) & 0xFF) / 255.0f;
		result[3] = ((hashCode >> 24) & 0xFF) / 255.0f;
		return result;
	}

	public static float[] encodeRGBAFlipped(int hashCode)
	{

		float result[] = new float[4];
		hashCode++;

		// Example: input 0 becomes 1, giving channels 1, 1, 254/255 and 1.
		result[0] = (255.0f - ((hashCode >> 16) & 0xFF)) / 255.0f;
		result[1] = (255.0f - ((hashCode >> 8) & 0xFF)) / 255.0f;
		result[2] = (255.0f - ((hashCode >> 0) & 0xFF)) / 255.0f;
		result[3] = (255.0f - ((hashCode >> 24) & 0xFF)) / 255.0f;

		return result;

	}

	public static int decodeRGBA(float r, float g, float b, float a)
	{

		// Casts truncate toward zero rather than round. Only values above 255 are clamped; a
		// negative value keeps just its low 8 bits after the mask.
		int rI = (int) (r * 255);
		int gI = (int) (g * 255);
		int bI = (int) (b * 255);
		int aI = (int) (a * 255);
		rI = rI > 255 ? 255 : rI;
		gI = gI > 255 ? 255 : gI;
		bI = bI > 255 ? 255 : bI;
		aI = aI > 255 ? 255 : aI;
		int hashCode = ((rI & 0xFF) << 16) | ((aI & 0xFF) << 24) | ((gI & 0xFF) << 8) | ((bI & 0xFF) << 0);
		return --hashCode;

	}

	public static int decodeRGBAInt(int r, int g, int b, int a)
	{
		int rI = r;
		int gI = g;
		int bI = b;
		int aI = a;
		rI = rI > 255 ? 255 : rI;
		gI = gI > 255 ? 255 : gI;
		bI = bI > 255 ? 255 : bI;
		aI = aI > 255 ? 255 : aI;

		int hashCode = ((rI & 0xFF) << 16) | ((aI & 0xFF) << 24) | ((gI & 0xFF) << 8) | ((bI & 0xFF) << 0);
		return --hashCode;
	}

	public static int decodeRGBAIntFlipped(int r, int g, int b, int a)
	{
		int rI = r;
		int gI = g;
		int bI = b;
		int aI = a;
		rI = rI > 255 ? 255 : rI;
		gI = gI > 255 ? 255 : gI;
		bI = bI > 255 ? 255 : bI;
		aI = aI > 255 ? 255 : aI;

		// Subtraction binds before the mask, so each channel is (255 - x) & 0xFF. Inputs 255, 255,
		// 254, 255 pack to 1, which becomes 0 after the decrement.
		int hashCode = ((255 - rI & 0xFF) << 16) | ((255 - aI & 0xFF) << 24) | ((255 - gI & 0xFF) << 8) | ((255 - bI & 0xFF) << 0);
		return --hashCode;
	}

}
