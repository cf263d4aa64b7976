/*
 * Holds the one-byte tags that open each record of the binary stream. The geometry writer uses the
 * component, mesh, mesh cache, reuse, medial axis, axis vertex, quaternion, bounding box and model
 * layers tags.
 */
package selveria.c3d.graphics.nativefile.writer.geometry.common;

public interface I3DObjectsIdentifiers
{
	public static final byte VERSION_ID_CODE = 0x0A; //10
	public static final byte MODEL_DETAILS_CODE = 0x0C; //12
	public static final byte MODEL_LAYERS_CODE = 0x2A; //42
	public static final byte DRAWING_DETAILS_CODE = 0x1C; //28
	public static final byte DRAWING_LAYERS_CODE = 0x3A; //58
	public static final byte HYPER_COMPONENT_CODE = 0x28; //40
	public static final byte HYPER_MESH_CODE = 0x21; //33
	public static final byte HYPER_REUSE_CODE = 0x14; //20
	public static final byte START_COMPONENT_CODE = 0x0D; //13
	/**
	 * Marks both CHyperMesh and CHyperMeshCache records, which are written in the same layout.
	 */
	public static final byte HYPER_MESH_CACHE_CODE = 0x22; //34
	public static final byte MEDIAL_AXIS_CODE = 0x02; //2
	public static final byte HYPER_CACHE_COMPONENT_CODE = 0x29; //41
	public static final byte AXIS_VERTEX_CODE = 0x03; //3
	public static final byte QUATERNION_CODE = 0x04; //4
	public static final byte END_COMPONENT_CODE = 0x0E; //14
	public static final byte BOUNDING_BOX_CODE = 0x01; //1
	public static final byte START_HEADER_CODE = 0x0F; //15
	public static final byte HEADER_LOCATION_CODE = 0x0B; //11
	public static final byte END_HEADER_CODE = 0x1A; //26
	public static final byte START_SHAPE2D_CODE = 0x1D; //29
	public static final byte HYPER_SHAPE2D_CODE = 0x1F; //31
	public static final byte END_SHAPE2D_CODE = 0x1E; //30
}
