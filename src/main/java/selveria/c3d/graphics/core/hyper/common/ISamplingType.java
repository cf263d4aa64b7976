package selveria.c3d.graphics.core.hyper.common;

/**
 * Defining the different sampling operations.
 */
public interface ISamplingType {

	/**The  MEDIAL AXIS based sampling operation allows creating the points as if they were travelling across the medial axis.
	 * The other method to create the points is based on the bounding box. It cuts the bounding box of the given object.
	 */
	public final static int MEDIAL_AXIS_SAMPLING = 0;
	/**
	 * The generator treats any value other than MEDIAL_AXIS_SAMPLING as bounding-box sampling.
	 */
	public final static int BOUNDING_BOX_SAMPLING = 1;
}
