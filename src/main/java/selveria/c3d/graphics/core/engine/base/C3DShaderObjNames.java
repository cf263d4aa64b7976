/*
 * Shared names and attribute slots that tie the Java rendering code to shader variables. Each
 * string must match the identifier declared in the shader source, and each attribute index is the
 * location bound to the attribute name of the same kind before a program is linked.
 */
package selveria.c3d.graphics.core.engine.base;

public interface C3DShaderObjNames {

	/**
	 * Key under which a ShaderState is attached to a GL context.
	 */
	static final String SHADER_KEY = "selveria.c3d.ShaderState";

	// Vertex shader attribute names
	static final String VERTEX_ATTRIBUTE_NAME = "_vertices";
	static final String COLOR_ATTRIBUTE_NAME = "_colors";
	static final String NORMAL_ATTRIBUTE_NAME = "_normals";
	static final String TEXCOORD_ATTRIBUTE_NAME = "_texcoords";

	// Vertex shader attribute index
	static final int VERTEX_ATTRIBUTE_INDEX = 0;
	static final int COLOR_ATTRIBUTE_INDEX = 1;
	static final int NORMAL_ATTRIBUTE_INDEX = 2;
	static final int TEXCOORD_ATTRIBUTE_INDEX = 3;

	static final String UNIFORM_TRANSPORMATION_NAME = "u_TransMatrix";

	static final String UNIFORM_LINE_COLOR_NAME = "u_lineColor";
	static final String UNIFORM_STATIC_COLOR_NAME = "u_staticColor";
	static final String UNIFORM_NORMAL_NAME = "u_normalMatrix";
	static final String UNIFORM_PROJECTION_NAME = "u_matrixProj";
	static final String UNIFORM_SELECTION_NAME = "u_cselection";
	static final String UNIFORM_VIEW_NAME = "u_matrixView";
	static final String UNIFORM_TEXTURE_SAMPLER = "u_texSampler";
	static final String UNIFORM_GLOBAL_ALFA_NAME = "u_globala";

	static final String UNIFORM_RENDER_PASS = "u_pass";

	static final String UNIFORM_GLOBAL_FLAT_MIX = "u_flatmix";
	static final String UNIFORM_PLANE0 = "u_plane0";
	static final String UNIFORM_PLANE_FACTOR = "u_planeFactor";

	static final String UNIFORM_CAMERA_POS_NAME = "u_cameraPosition";
	static final String UNIFORM_STATIC_ZVALUE = "u_zvalue";
}
