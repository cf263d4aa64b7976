/*
 * Packs a volume id and a face id into an RGBA colour with one byte per channel, and unpacks both
 * ids from 0 to 255 component values, clamping values above 255.
 */
package selveria.c3d.graphics.core.volume;

public class C3DVolumeEncoder {
	public static float[] encodeRGBA(int volumeId, int faceId) {
		float[] retVal = new float[4];
		retVal[ 0] = ((faceId>>0)&0xFF)/255f; //faceId in red
		// Only the low 16 bits of volumeId survive: 300 (0x012C) gives green 1/255 and blue
		// 44/255, which decodeVolumeIdRGBA turns back into 1<<8 | 44 = 300.
		retVal[ 1] = ((volumeId>>8)&0xFF)/255f;
		retVal[ 2] = ((volumeId>>0)&0xFF)/255f;
		retVal[ 3] = 1;						//Alpha, full ON
		return retVal;
	}

	public static int decodeFaceIdRGBA(int r, int g, int b, int a) {
		int r0 = (r>255) ? 255: r;
		return (r0&0xFF) << 0;
	}

	public static int decodeVolumeIdRGBA(int r, int g, int b, int a) {
		int g0 = (g>255) ? 255: g;
		int b0 = (b>255) ? 255: b;

		return (0xFF&b0) << 0 | (0xFF&g0) << 8 ;
	}

}
