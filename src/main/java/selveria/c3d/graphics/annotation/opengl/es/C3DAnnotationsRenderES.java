/*
 * Draws 3D annotations, held in a map keyed by annotation id, into an OpenGL ES2-compatible
 * context: comment and label texts, dimension texts and lines, redline polylines, query leader
 * lines with texts, and a teardrop pin shape. renderAnnotations is the per-frame entry point. It
 * reads the camera's combined matrix and axes once, then dispatches each visible annotation to the
 * comment, label, issue-dimension, query and pin render methods according to the parts it carries;
 * non-issue dimensions and redlines are drawn inside the comment pass. Texts and the pin go
 * through the JOGL region renderer under a billboard matrix, while lines use a shader program
 * created lazily on first use. Most parts rebuild their vertex buffers only while their modified
 * flag is set. Screen-constant sizing comes from per-part alpha factors, measured by projecting a
 * reference text width through the camera.
 */
package selveria.c3d.graphics.annotation.opengl.es;

import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CCommentObject;
import selveria.c3d.graphics.core.annotation.base.CDimensionObject;
import selveria.c3d.graphics.core.annotation.base.CLabelObject;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.CPolyLine;
import selveria.c3d.graphics.core.annotation.base.CQueryAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.CRedLinesObject;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.jogamp.graph.curve.OutlineShape;
import com.jogamp.graph.curve.opengl.GLRegion;
import com.jogamp.graph.curve.opengl.RegionRenderer;
import com.jogamp.graph.curve.opengl.RenderState;
import com.jogamp.graph.curve.opengl.TextRegionUtil;
import com.jogamp.graph.font.Font;
import com.jogamp.graph.font.FontFactory;
import com.jogamp.graph.geom.SVertex;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import jogamp.graph.geom.plane.AffineTransform;

public class C3DAnnotationsRenderES {
	
	/**
	 * Base names of the vertex and fragment shader resources that initAnnotationShaderProgram
	 * loads from the "shader" and "shader/bin" locations beside this class.
	 */
	private static final String FRAG_SHADER_NAME = "annotation_frag_shader";
	private static final String VERTEX_SHADER_NAME = "annotation_vertex_shader";
	
	/**
	 * Uniforms for the line shader's matrices; created once the program links, and refilled from
	 * the camera's uniform getters before each line pass.
	 */
	private GLUniformData dimUniformPrjMatrix;
	private GLUniformData dimUniformViewMatrix;
	
	/**
	 * Teardrop pin shape, built by the first initPin call and shared by every pin annotation;
	 * dispose destroys it and sets it back to null so it is built again.
	 */
	private GLRegion region;
	
	/**
	 * Set by addAnnotation, removeAnnotation and clearAll; renderAnnotations returns it and resets
	 * it to false.
	 */
	private boolean modified = false;
	/**
	 * Pixel size passed to the text layout both when measuring text bounds and when drawing in
	 * auto-sized mode, so measured widths and drawn glyphs share one scale.
	 */
	private final float PIXEL_SIZE_PPI = 96;
	
	/**
	 * Keyed by annotation id, so addAnnotation ignores a second annotation whose id is already
	 * present; HashMap iteration gives no fixed drawing order between annotations.
	 */
	private HashMap<String, CAnnotation> annotations = new HashMap<String, CAnnotation>();//list of all annotations
	
	/**
	 * Stays false until the line shader links; each render method checks it and retries
	 * initAnnotationShaderProgram while it is false.
	 */
	private volatile boolean shaderInitizalized = false;
	
	/**
	 * Camera projection-model-view matrix, copied in once per renderAnnotations call; every text
	 * and pin draw starts its model-view from it.
	 */
	private CMat4 pmvMatrix = new CMat4();
	/**
	 * Billboard matrix shared by labels, query texts and pins; each use overwrites its columns
	 * before drawing.
	 */
	private CMat4 labelBillMat = new CMat4();
	private CMat4 commentBillMat = new CMat4();
	private CMat4 issueDimensionBillMat = new CMat4();
	/**
	 * Result of the most recent glGetError call made after a render pass.
	 */
	int error = 0;
	/**
	 * Render mode bits, zero here, handed to the text region util and to the region renderer's
	 * init.
	 */
	private int renderModes = 0;
	
	/**
	 * Alpha for texts of normal annotations; alphaTrans replaces it when the annotation reports
	 * itself transparent. Pins use a fixed 0.95 in place of alphaNormal.
	 */
	private float alphaNormal = 0.6f;
	private float alphaTrans = 0.1f;
	/**
	 * Scratch vectors overwritten by each getAnnotationProjectedWidth call.
	 */
	private CVector3d temp1 = new CVector3d();
	private CVector3d temp2 = new CVector3d();
	
	/**
	 * Scratch billboard matrix rebuilt inside getAnnotationProjectedWidth.
	 */
	private CMat4 tempMat = new CMat4();
	/**
	 * Reset to identity and rescaled on each createAutoSizeMat call, before being multiplied onto
	 * a billboard matrix.
	 */
	private CMat4 sizeMat = new CMat4();//used to scale annotation texts and shapes to their auto size
	
	private CBoundingBox pinBox = new CBoundingBox();//used for calculating the width of the pin in screen coordinates
	

	/**
	 * Context object whose getObject result is cast to I3DCamera throughout; it supplies the
	 * camera axes, matrices, uniform data and point projection.
	 */
	private IContextObject camera;
	private RenderState renderState;
	private TextRegionUtil textRenderer;
	private Font font;
	private RegionRenderer regionRenderer;
	private ShaderState shaderState;
	
	/**
	 * Creates the render state, text util, font and region renderer without touching GL; GL
	 * initialization of the region renderer waits for the first renderAnnotations call. If the
	 * font cannot be loaded, the exception is printed and font stays null.
	 */
	public C3DAnnotationsRenderES(IContextObject camera) {
		this.camera = camera; 
		renderState = RenderState.createRenderState(SVertex.factory());
		textRenderer = new TextRegionUtil(renderModes);
		try {
			font = FontFactory.get(FontFactory.UBUNTU).getDefault();
		} catch (IOException e) {
			e.printStackTrace();
		}
		regionRenderer = RegionRenderer.create(renderState, RegionRenderer.defaultBlendEnable, null);
		
		shaderState = new ShaderState();
		
	}
	
	//initialize and attach shaders to OpenGL
	private boolean initAnnotationShaderProgram(GL2ES2 gl) {
		// Each shader is loaded from source under "shader" or as a binary under "shader/bin"
		// relative to this class; addGLSLVersion then prefixes the version line that matches the
		// current context.
		final ShaderCode vp0 = ShaderCode.create(gl, gl.GL_VERTEX_SHADER, C3DAnnotationsRenderES.class, "shader",
				"shader/bin", VERTEX_SHADER_NAME, true);
		final ShaderCode fp0 = ShaderCode.create(gl, gl.GL_FRAGMENT_SHADER, C3DAnnotationsRenderES.class, "shader",
				"shader/bin", FRAG_SHADER_NAME, true);
		vp0.addGLSLVersion(gl);
		fp0.addGLSLVersion(gl);
		
		final ShaderProgram sp0 = new ShaderProgram();
		
		sp0.add(vp0);
		sp0.add(fp0);
		sp0.init(gl);
		shaderState.attachShaderProgram(gl, sp0, false);
		// The vertex attribute is bound to location 0 before linking, because a bound attribute
		// location only takes effect at link time.
		shaderState.bindAttribLocation(gl, 0, "_vertices");
		
		// On a failed link the log goes to System.err and false is returned, which leaves
		// shaderInitizalized false so the next render tries again.
		if (!sp0.link(gl, System.err)) {
			return false;
		}
		
		
		// Both uniforms start from the same float buffer. They are pushed once here with the
		// program active so the shader state records them; the render methods later push whatever
		// the camera's uniform getters return.
		final FloatBuffer fbv1 = new CMat4().createFloatBuffer();
		dimUniformViewMatrix = new GLUniformData("u_matrixView", 4, 4, fbv1);
		dimUniformPrjMatrix = new GLUniformData("u_matrixProj", 4, 4, fbv1);
		shaderState.useProgram(gl, true);
		shaderState.uniform(gl, dimUniformViewMatrix);
		shaderState.uniform(gl, dimUniformPrjMatrix);
		shaderState.useProgram(gl, false);
		return true;
	}
	
	//adds the annotation unless one with the same id is already present
	public void addAnnotation(CAnnotation annotation) {
		if (annotations.get(annotation.getId()) == null) {
			annotations.put(annotation.getId(), annotation);
		}
		// modified is set even when the id was already present and nothing was stored.
		modified = true;
	}

	/**
	 * Removal is by id, so any annotation object carrying the same id removes the stored one; an
	 * unknown id still sets modified.
	 */
	public void removeAnnotation(CAnnotation annotation) {
		annotations.remove(annotation.getId());
		modified = true;
	}
		
	/**
	 * Measures the comment's auto-size factor. It clears the comment's modified flag first, then
	 * returns early if there is no pending alpha update. Otherwise it divides the comment's own
	 * width by the projected width of a reference text, and then by the comment size. Example:
	 * comment width 50, projected reference width 200 and size 2 give alpha 50 / 200 / 2 = 0.125;
	 * createAutoSizeMat later scales by 0.125 * 2 = 0.25. Always returns true.
	 */
	private boolean initAnnotation(GL2ES2 gl, CAnnotation annotation) {
		CCommentObject comment = annotation.getComment();
		if (comment != null) {
			comment.setModified(false);
		} else {
			return true;
		}
		if (!annotation.getAlphaNeedsUpdate()) {
			return true;
		}
		
		//retrive bounding box data in the local coordinates of the text
		CBoundingBox tempBox = new CBoundingBox();
		extractBoundingBox2dFromText(tempBox, "Comment Text"); //in case u have a text with the max width
		comment.setBoundingBox2d(tempBox);
		float[] look = annotation.getLook();
		float[] right = annotation.getRight();
		float[] up = annotation.getUp();
		// Screen distance covered by the reference text's bottom edge when it is billboarded at
		// the annotation's location using the annotation's own stored axes.
		double maxPossible = getAnnotationProjectedWidth(annotation.getLocation(), tempBox, look,right, up);
		
		//retrive the bounding box data in local coordinates of the text
		extractBoundingBox2dFromText(tempBox, comment.getText());
		comment.setBoundingBox2d(tempBox);
		
		float alpha = (float)(comment.getCommentWidth() / maxPossible);
		alpha = alpha / comment.getSize();
		if (Float.isInfinite(alpha))//to avoid infinity!!if width is zero!
			alpha = 1;
		comment.setAlpha(alpha);
		// The alpha flag belongs to the annotation. When a label exists, initLabel clears it
		// instead, so the label alpha is measured too.
		if (annotation.getLabel() == null)
			annotation.setAlphaNeedsUpdate(false);
		
		return true;
	}

	/**
	 * Takes the box's bottom-left corner (low x, low y) and bottom-right corner (high x, low y) at
	 * z = 0 and moves both into world space with a billboard matrix whose columns are right, up,
	 * look and location. It then projects them with the camera and returns their distance, i.e.
	 * the on-screen width of the box's bottom edge. The result is zero when both corners land on
	 * one point, which is why callers check for an infinite alpha. It overwrites temp1, temp2 and
	 * tempMat.
	 */
	private float getAnnotationProjectedWidth(CVector3f location,
			CBoundingBox tempBox, float[] look, float[] right, float[] up) {
		float[] low = tempBox.getLow();
		temp1.set(low[0], low[1], 0);
		temp2.set(tempBox.getHigh()[0], tempBox.getLow()[1], 0);
		tempMat = createBillboardMat(tempMat,right, up, look,
				location.getCoord());
		temp1.set(CAlgebra.matrixVectorMult(tempMat.getValues(), temp1.getCoord()));
		temp2.set(CAlgebra.matrixVectorMult(tempMat.getValues(), temp2.getCoord()));
		
		temp1.set(((I3DCamera) camera.getObject()).project(temp1));
		temp2.set(((I3DCamera) camera.getObject()).project(temp2));
		return (float)temp1.distance(temp2);
	}
	
	/**
	 * Lays out text with the shared font at PIXEL_SIZE_PPI. For each glyph outline, it applies the
	 * glyph's layout transform to the outline's low and high corners and passes both to
	 * bbox.checkBounding. The corners are cloned, so transforming them in place leaves the
	 * outline's own bounds untouched. bbox is not reset here first, and the same box is returned.
	 */
	private CBoundingBox extractBoundingBox2dFromText(CBoundingBox bbox, String text){
		TextRegionUtil.ShapeVisitor shapeVisitor = new TextRegionUtil.ShapeVisitor() {				
			@Override
			public void visit(OutlineShape outlineShape, AffineTransform transf) {
					float[] low = outlineShape.getBounds().getLow().clone();
					float[] high = outlineShape.getBounds().getHigh().clone();	
					transf.transform(low, low);
					transf.transform(high, high);
					bbox.checkBounding(low[0], low[1], low[2]);
					bbox.checkBounding(high[0], high[1], high[2]);
				}
		};
	
		AffineTransform transf = new AffineTransform();
		AffineTransform tempTransf = new AffineTransform();
		TextRegionUtil.processString(shapeVisitor, new AffineTransform(),
				font, PIXEL_SIZE_PPI , text, tempTransf, transf);	
		
		return bbox;
	}
	
	/**
	 * Rebuilds the dimension's line buffer only when the dimension exists and is modified. The
	 * buffer holds vertex1, then the middle vertex unless this is an issue dimension, then
	 * vertex2, three floats each. This matches the two- or three-vertex line strip drawn by
	 * renderComment and renderIssueDimension. The previous buffer is released first, so the shader
	 * state stops owning it before the new buffer replaces it.
	 */
	private void initDimension(GL2ES2 gl, CAnnotation annotation){
		if (annotation.getDimension() == null || !annotation.getDimension().isModified())
			return;
		CDimensionObject dimensionObj = annotation.getDimension();
		CVector3f vertex1 = dimensionObj.getVertex1();
		CVector3f vertex2 = dimensionObj.getVertex2();
		CVector3f midVertex = null;
		if (!dimensionObj.isIssueDimension())
			midVertex = dimensionObj.getMidVertex();
		releaseBuffer(gl, dimensionObj.getBuffer());
		
		final GLArrayDataServer verticesSSBO = GLArrayDataServer.createGLSL(
				/* name */"_vertices", /* components */3,
				GL.GL_FLOAT, /* normalized */false, /* initialSize */
				dimensionObj.generateText(), GL.GL_STATIC_DRAW);
		// Owned by the shader state, so shaderState.destroy in dispose frees this buffer together
		// with the program.
		shaderState.ownAttribute(verticesSSBO, true);
		final FloatBuffer vertices = (FloatBuffer) verticesSSBO.getBuffer();
		verticesSSBO.setVBOEnabled(true);
 		
		vertices.put(vertex1.x);vertices.put(vertex1.y);vertices.put(vertex1.z);
		if (!dimensionObj.isIssueDimension()){
			vertices.put(midVertex.x);vertices.put(midVertex.y);vertices.put(midVertex.z);
		}
		vertices.put(vertex2.x);vertices.put(vertex2.y);vertices.put(vertex2.z);
		
		// seal(gl, true) uploads the filled buffer to the GPU and enableBuffer(gl, false) unbinds
		// it; the draw code binds it again around its glDrawArrays call.
		verticesSSBO.seal(gl, true);
		verticesSSBO.enableBuffer(gl, false);
		dimensionObj.setBuffer(new C3DElementBuffers(verticesSSBO, null, null));
		dimensionObj.setModified(false);
	}
	
	/**
	 * Builds the label's two-vertex leader line, running from the annotation location to the label
	 * location, and measures the label alpha while the annotation's alpha update flag is set. It
	 * does nothing without a label, without changes, or without an annotation location. A label
	 * with no location is placed on the annotation location, which gives a zero-length leader
	 * until the label is moved.
	 */
	private void initLabel(GL2ES2 gl, CAnnotation annotation){
		if (annotation.getLabel() == null || !annotation.getLabel().isModified())
			return;
		CLabelObject labelObj = annotation.getLabel();
		CVector3f compLocation = annotation.getLocation();
		if (compLocation == null){
			return;
		}
		CVector3f labelLocation = labelObj.getLocation();
		if (labelLocation == null){
			labelLocation = new CVector3f(compLocation);
			labelObj.setLocation(labelLocation);
		}
		
		releaseBuffer(gl, labelObj.getBuffer());
		final GLArrayDataServer verticesSSBO = GLArrayDataServer.createGLSL(
				/* name */"_vertices", /* components */3,
				GL.GL_FLOAT, /* normalized */false, /* initialSize */
				2 * 3, GL.GL_STATIC_DRAW);
		shaderState.ownAttribute(verticesSSBO, true);
		final FloatBuffer vertices = (FloatBuffer) verticesSSBO.getBuffer();
		verticesSSBO.setVBOEnabled(true); 		
		vertices.put(compLocation.x);vertices.put(compLocation.y);vertices.put(compLocation.z);
		vertices.put(labelLocation.x);vertices.put(labelLocation.y);vertices.put(labelLocation.z);
		verticesSSBO.seal(gl, true);
		verticesSSBO.enableBuffer(gl, false);		
		labelObj.setBuffer(new C3DElementBuffers(verticesSSBO, null, null));
		
		if (annotation.getAlphaNeedsUpdate()) {
			
			//retrive bounding box data in the local coordinates of the label text
			CBoundingBox tempBox = new CBoundingBox();
			extractBoundingBox2dFromText(tempBox, "Label"); //the label with maximum possible width
			// Unlike initAnnotation, the reference width is projected with the camera's current
			// axes, the same axes renderLabel billboards the label with.
			float[] look = ((I3DCamera) camera.getObject()).getVD();
			float[] right = ((I3DCamera) camera.getObject()).getCameraRight().getCoord();
			float[] up = ((I3DCamera) camera.getObject()).getVU();
			float maxPossible = getAnnotationProjectedWidth(labelObj.getLocation(), tempBox, look,right, up);

			// Same ratio as for comments: label width over projected reference width, divided by
			// size. For example, width 30, projected width 120 and size 1 give 0.25.
			float alpha = labelObj.getLabelWidth() / maxPossible;
			alpha = alpha / labelObj.getSize();
			if (Float.isInfinite(alpha))//to avoid infinity! if width is zero!
				alpha = 1;
			labelObj.setAlpha(alpha);
			annotation.setAlphaNeedsUpdate(false);
		}	
		
		labelObj.setModified(false);
	}
	
	/**
	 * Gives each polyline of a modified redline object its own buffer of three floats per vertex,
	 * releasing and rebuilding every line together, then clears the object's modified flag once
	 * for all of them.
	 */
	private void initRedlines(GL2ES2 gl, CAnnotation annotation){
		CRedLinesObject redLinesObj = annotation.getRedLines();
		if (redLinesObj == null || !redLinesObj.isModified())
			return;
		for (CPolyLine polyLine : redLinesObj.getLines()) {
			releaseBuffer(gl, polyLine.getBuffer());
			final GLArrayDataServer verticesSSBO = GLArrayDataServer.createGLSL(
					/* name */"_vertices", /* components */3,
					GL.GL_FLOAT, /* normalized */false, /* initialSize */
					3 * polyLine.getVertexCount(), GL.GL_STATIC_DRAW);
			
			shaderState.ownAttribute(verticesSSBO, true);
			final FloatBuffer vertices = (FloatBuffer) verticesSSBO.getBuffer();
			verticesSSBO.setVBOEnabled(true);
			
			for (CVector3f v : polyLine.getVertices()) {
				vertices.put(v.x);vertices.put(v.y);vertices.put(v.z);
			}
			verticesSSBO.seal(gl, true);
			verticesSSBO.enableBuffer(gl, false);
			polyLine.setBuffer(new C3DElementBuffers(
					verticesSSBO, null, null));
		}
			redLinesObj.setModified(false);
	}
	
	/**
	 * Builds one buffer of leader segments for a modified query annotation, two vertices per
	 * loaded location, later drawn with GL_LINES. Nothing happens when the locations or texts are
	 * missing or empty, and the modified flag then stays set.
	 */
	private void initQueryAnnotation(GL2ES2 gl, CAnnotation annotation){
		CQueryAnnotationObject queryObj = annotation.getQueryAnnotation();
		if (queryObj == null || !queryObj.isModified())
			return;
		
		HashMap<String, CVector3f> locations = queryObj.getLoadedLocations();
		// This local map of texts hides the annotations field for the rest of the method.
		HashMap<String, String> annotations = queryObj.getLoadedAnnotationTexts();
		if (locations == null || locations.size() == 0 || annotations == null || annotations.size() == 0)
			return;
		releaseBuffer(gl, queryObj.getBuffer());
		final GLArrayDataServer verticesSSBO = GLArrayDataServer.createGLSL(
				/* name */"_vertices", /* components */3,
				GL.GL_FLOAT, /* normalized */false, /* initialSize */
				2 * 3 * locations.size(), GL.GL_STATIC_DRAW);
		
		shaderState.ownAttribute(verticesSSBO, true);
		
 		CVector3f location;
 		float direction[] = new float[3];
 		float startPoint[] ;
 		float height = 0;
		for (String id : locations.keySet()) {
	     location = locations.get(id);
	     // A null location is skipped, so no segment is written for that id.
	     if (location == null)
	    	 continue;
	     // Each segment ends at the location and starts height units back along the query
	     // direction. For example, location (10, 0, 0), direction (0, 1, 0) and height 5 give the
	     // start point (10, -5, 0).
	     height = queryObj.getHeight();
	     direction[0] = queryObj.getDirection().x * height;
	     direction[1] = queryObj.getDirection().y * height;
	     direction[2] = queryObj.getDirection().z * height;
	     startPoint = new float[] {location.x - direction[0], 
	    		 location.y - direction[1], 
	    		 location.z - direction[2]};
	     final FloatBuffer vertices = (FloatBuffer) verticesSSBO.getBuffer();
		 verticesSSBO.setVBOEnabled(true);
		 vertices.put(startPoint[0]);vertices.put(startPoint[1]);vertices.put(startPoint[2]);
		 vertices.put(location.x);vertices.put(location.y);vertices.put(location.z);
		}
		verticesSSBO.seal(gl, true);
		verticesSSBO.enableBuffer(gl, false);
		queryObj.setBuffer(new C3DElementBuffers(
				verticesSSBO, null, null));
		queryObj.setModified(false);

	}
	
	/**
	 * Creates the shared pin region on first use and recomputes the pin's alpha on every call,
	 * since no modified flag guards this method. The alpha is the pin width over the projected
	 * width of the region's bounds at the annotation location with the camera axes, divided by the
	 * pin size, and set to 1 when infinite.
	 */
	private void initPin(GL2ES2 gl, CAnnotation annotation) {
		CPinAnnotationObject pinAnnotationObject = annotation.getPinAnnotation();
		if (pinAnnotationObject == null)
			return;
		if (annotation.getLocation() == null)
			return;
		
		if (region == null) {
			//create a tear drop shaped region to represent the pin annotation
			region = GLRegion.create(0, null);
			
			// The outer outline runs from a tip at the origin up to a rounded top at y = 20, with
			// a half width of 6. The inner outline is a 4 by 4 square from y = 12 to 16, added to
			// the same shape.
			final OutlineShape drop = new OutlineShape(regionRenderer
					.getRenderState().getVertexFactory());
			drop.addVertex(0, 0, 0, true);
			 drop.addVertex(2.0F, 5.0F,   0.0F, false);
			 drop.addVertex(6.0F, 12.0F,   0.0F, false);
			 drop.addVertex(6.0F, 18.0F,   0.0F, false);
			 drop.addVertex(0.0F, 20.0F, 0.0F, false);
			 drop.addVertex(-6.0F, 18.0F,  0.0F, false);
			 drop.addVertex(-6.0F, 12.0F,   0.0F, false);
			 drop.addVertex(-2.0F, 5.0F,  0.0F, false);
			 drop.closeLastOutline(true);
			 
			final OutlineShape innerDrop = new OutlineShape(regionRenderer
					.getRenderState().getVertexFactory());
			
			 innerDrop.addVertex(0, 12, 0, true);
			 innerDrop.addVertex(2.0F, 12,   0.0F, false);
			 innerDrop.addVertex(2.0F, 16,   0.0F, false);
			 innerDrop.addVertex(-2.0F, 16,  0.0F, false);
			 innerDrop.addVertex(-2.0F, 12,   0.0F, false);
			 innerDrop.closeLastOutline(true);
			 
			drop.addOutlineShape(innerDrop);
			
			// The region's color comes from whichever annotation first creates it, and every later
			// pin reuses the region.
			region.addOutlineShape(drop, null, annotation.getColor()
					.getColor());

		}
		
		// pinBox is reset so that only the region's current bounds enter the measurement.
		pinBox.reset();
		pinBox.checkBounding(region.getBounds().getLow(), region.getBounds()
				.getHigh());
		float[] look = ((I3DCamera) camera.getObject()).getVD();
		float[] right = ((I3DCamera) camera.getObject()).getCameraRight().getCoord();
		float[] up = ((I3DCamera) camera.getObject()).getVU();
		float maxPossible = getAnnotationProjectedWidth(annotation.getLocation(), pinBox, look,right, up);
		
		float alpha = pinAnnotationObject.getPinWidth() / maxPossible;
		alpha = alpha / pinAnnotationObject.getSize();
		if (Float.isInfinite(alpha))//to avoid infinity! if width is zero!
			alpha = 1;
		pinAnnotationObject.setAlpha(alpha);
		pinAnnotationObject.setModified(false);
	}
	
	/**
	 * Maps the four common GL error codes to their names, and any other code to "undefined - "
	 * followed by the number.
	 */
	private String getGLErrorMessage(int error) {
		if(error == GL2ES2.GL_INVALID_ENUM)
			return "GL_INVALID_ENUM";
		if(error == GL2ES2.GL_INVALID_VALUE)
			return "GL_INVALID_VALUE";
		if(error == GL2ES2.GL_INVALID_OPERATION)
			return "GL_INVALID_OPERATION";
		if(error == GL2ES2.GL_OUT_OF_MEMORY)
			return "GL_OUT_OF_MEMORY";
		return "undefined - " + error;
	}
	//renders the comment of an annotation together with its dimension and redlines
	private boolean renderComment(GL2ES2 gl, CAnnotation annotation, float[] up, float[] right, float[] look){
		// The comment text uses model-view = pmvMatrix × billboard at the annotation location with
		// the annotation's own axes, scaled by comment alpha times size unless the old system is
		// used. The dimension text follows at half scale, billboarded with the camera axes.
		// Finally the dimension and redline lines are drawn with the line shader. Always returns
		// true.
		CColor3f color = annotation.getColor();
		CAnnotation ann = annotation;
		//render comment texts using regionRenderer
		CCommentObject comment = ann.getComment();
		if (!shaderInitizalized){
			shaderInitizalized = initAnnotationShaderProgram(gl);
		}
		if (comment.isModified()) {
			// initAnnotation may refresh the comment alpha here, before createAutoSizeMat reads it
			// below.
			initAnnotation(gl, annotation);
		}
		
		if (!comment.getText().isEmpty()){
			regionRenderer.enable(gl, true);
			regionRenderer.getMatrix().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
			regionRenderer.getMatrix().glLoadIdentity();
			regionRenderer.getMatrix().glMultMatrixf(pmvMatrix.val, 0);
			float[] pos = annotation.getLocation().getCoord();
			commentBillMat = createBillboardMat(commentBillMat,
					annotation.getRight(), annotation.getUp(), annotation.getLook(), pos);
			if (!annotation.getOldAnnotationSystem())
				createAutoSizeMat(commentBillMat, annotation);
			regionRenderer.getMatrix().glMultMatrixf(commentBillMat.val, 0);
			
			if (annotation.isTransparent()) {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), alphaTrans);
			} else {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), alphaNormal);
			}
			regionRenderer.getMatrix().update();
			// Auto-sized text is laid out at PIXEL_SIZE_PPI, the size its alpha was measured at;
			// the old system draws at pixel size 1 with no auto-size scaling.
			if (!annotation.getOldAnnotationSystem())
				textRenderer.drawString3D(gl, regionRenderer, font, PIXEL_SIZE_PPI,
						comment.getText(), new float[]{1,1,1,1}, new int[]{1});
			else
				textRenderer.drawString3D(gl, regionRenderer, font, 1,
						comment.getText(), new float[]{1,1,1,1}, new int[]{1});
		}
		
		//when the annotation contains per-comment dimension
		CDimensionObject dimension = annotation.getDimension();
		CRedLinesObject redLinesObj = annotation.getRedLines();
		if (dimension != null){		
			// initDimension must run before the line pass below reads dimension.getBuffer().
			initDimension(gl, annotation);
			regionRenderer.getMatrix().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
			regionRenderer.getMatrix().glLoadIdentity();
			regionRenderer.getMatrix().glMultMatrixf(pmvMatrix.val, 0);
			float[] pos = dimension.getCenter();
			commentBillMat = createBillboardMat(commentBillMat,
					right, up, look, pos);
			// This overload reads the comment's alpha and size, which are present here because
			// renderAnnotations only calls renderComment for annotations that have a comment.
			createAutoSizeMat(commentBillMat, annotation);
			regionRenderer.getMatrix().glMultMatrixf(commentBillMat.val, 0);
			regionRenderer.getMatrix().glScalef(0.5f, 0.5f, 0.5f);
			if (annotation.isTransparent()) {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), alphaTrans);
			} else {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), alphaNormal);
			}
			regionRenderer.getMatrix().update();
			// Dimension text is laid out at pixel size 30 and then halved by the scale above.
			textRenderer.drawString3D(gl, regionRenderer, font, 30,
					dimension.getText(), new float[]{1,1,1,1}, new int[]{1});
		}
		// The region renderer is disabled before the line shader program is put to use.
		regionRenderer.enable(gl, false);
		if (redLinesObj != null || dimension != null){
			if (!shaderInitizalized){
				shaderInitizalized = initAnnotationShaderProgram(gl);
			}
			GLUniformData vMat = ((I3DCamera) camera
					.getObject()).getUniformPrjMatrix(this.dimUniformPrjMatrix);
			GLUniformData pMat = ((I3DCamera) camera
					.getObject()).getUniformViewMatrix(this.dimUniformViewMatrix);
			// The shader state is attached to the GL context under a fixed key before its program
			// is used.
			gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
			shaderState.useProgram(gl, true);
			shaderState.uniform(gl, vMat);
			shaderState.uniform(gl, pMat);
			
			//draw the dimension
			if(dimension != null){
			C3DElementBuffers buffer = dimension.getBuffer();
			buffer.getVerticesVBO().enableBuffer(gl, true);
			// Three vertices, matching the vertex1, midVertex, vertex2 layout built in
			// initDimension, or two for an issue dimension.
			gl.glDrawArrays(GL.GL_LINE_STRIP, 0, dimension.isIssueDimension() ? 2 : 3);
			buffer.getVerticesVBO().enableBuffer(gl, false);
			}
			
			
			//draw redlines
			if (redLinesObj != null) {
				// Redline buffers are rebuilt here, just before drawing, whenever the redline
				// object is modified.
				initRedlines(gl, annotation);
				for (CPolyLine polyLine : redLinesObj.getLines()) {
					C3DElementBuffers buffer = polyLine.getBuffer();
					buffer.getVerticesVBO().enableBuffer(gl, true);
					gl.glDrawArrays(GL.GL_LINE_STRIP, 0, polyLine.getVertexCount());
					buffer.getVerticesVBO().enableBuffer(gl, false);
				}
			}
			shaderState.useProgram(gl, false);
		}
		error = gl.glGetError();
		return true;
	}
	
	/**
	 * Draws an issue dimension's text at its center, billboarded with the camera axes at half
	 * scale, then its two-vertex line. The caller only invokes it for a non-null issue dimension,
	 * which the text steps rely on. Auto-size scaling reads the comment's alpha, so it is applied
	 * only when a comment exists. Always returns true.
	 */
	private boolean renderIssueDimension(GL2ES2 gl, CAnnotation annotation,
			float[] up, float[] right, float[] look) {
		CColor3f color = annotation.getColor();
		if (!shaderInitizalized){
			shaderInitizalized = initAnnotationShaderProgram(gl);
		}
		
		//when the annotation contains per-comment dimension
		CDimensionObject dimension = annotation.getDimension();
			
			initDimension(gl, annotation);
			regionRenderer.getMatrix().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
			regionRenderer.getMatrix().glLoadIdentity();
			regionRenderer.getMatrix().glMultMatrixf(pmvMatrix.val, 0);
			float[] pos = dimension.getCenter();
			issueDimensionBillMat= createBillboardMat(issueDimensionBillMat,
					right, up, look, pos);
			if (annotation.getComment() != null)
				createAutoSizeMat(issueDimensionBillMat, annotation);
			regionRenderer.getMatrix().glMultMatrixf(issueDimensionBillMat.val, 0);
			regionRenderer.getMatrix().glScalef(0.5f, 0.5f, 0.5f);
			if (annotation.isTransparent()){
				regionRenderer.getRenderState().setColorStatic(
						color.getRed(), color.getGreen(), color.getBlue(), alphaTrans);
			} else {
				regionRenderer.getRenderState().setColorStatic(
						color.getRed(), color.getGreen(), color.getBlue(), alphaNormal);
			}
			regionRenderer.getMatrix().update();
			textRenderer.drawString3D(gl, regionRenderer, font, 30,
					dimension.getText(), new float[]{1,1,1,1}, new int[]{1});
		GLUniformData vMat = ((I3DCamera) camera
				.getObject()).getUniformPrjMatrix(this.dimUniformPrjMatrix);
		GLUniformData pMat = ((I3DCamera) camera
				.getObject()).getUniformViewMatrix(this.dimUniformViewMatrix);
		gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
		shaderState.useProgram(gl, true);
		shaderState.uniform(gl, vMat);
		shaderState.uniform(gl, pMat);
		
		//draw the dimension
		if (dimension != null) {
			C3DElementBuffers buffer = dimension.getBuffer();
			if (buffer != null) {
				buffer.getVerticesVBO().enableBuffer(gl, true);
				// Two vertices, because an issue dimension's buffer holds only vertex1 and
				// vertex2.
				gl.glDrawArrays(GL.GL_LINE_STRIP, 0, 2);
				buffer.getVerticesVBO().enableBuffer(gl, false);
			}
		}
		

		shaderState.useProgram(gl, false);

		error = gl.glGetError();
		return true;
	}

	/**
	 * Scales a billboard matrix uniformly by the comment's alpha times its size. With alpha 0.125
	 * and size 2, the text is drawn at a quarter of its laid-out size.
	 */
	private void createAutoSizeMat(CMat4 billMat,CAnnotation annotation) {
		float autoSize = annotation.getComment().getAlpha()*annotation.getComment().getSize();
		sizeMat.idt().scale(autoSize, autoSize, autoSize);
		billMat.mul(sizeMat);
	}
	
	//releases a vertex buffer built for an earlier version of an annotation part
	private void releaseBuffer(GL2ES2 gl, C3DElementBuffers buffer) {
		// A missing buffer or VBO is ignored. Otherwise the VBO is first removed from the shader
		// state's owned attributes and then destroyed, so a later shaderState.destroy does not
		// reach it again.
		if (buffer == null || buffer.getVerticesVBO() == null)
			return;
		shaderState.ownAttribute(buffer.getVerticesVBO(), false);
		buffer.getVerticesVBO().destroy(gl);
	}
	
	/**
	 * Same uniform scaling as the other overload, but with a factor the caller has already
	 * computed; used for labels, query texts and pins.
	 */
	private void createAutoSizeMat(CMat4 billMat,float autoSize) {
		sizeMat.idt().scale(autoSize, autoSize, autoSize);
		billMat.mul(sizeMat);
	}
	
	/**
	 * Draws the label text and its leader line for a label that has an object. initLabel runs on
	 * every call but returns at once unless the label is modified. The text is billboarded at the
	 * label location with the camera axes and auto-sized by label alpha times size; under the old
	 * system the label size becomes the pixel size instead. Always returns false, including after
	 * drawing.
	 */
	private boolean renderLabel(GL2ES2 gl, CAnnotation annotation, float[] up, float[] right, float[] look) {
		CColor3f color = annotation.getColor();
		//render label texts using regionRenderer
		CLabelObject label = annotation.getLabel();
		if (!shaderInitizalized) {
			shaderInitizalized = initAnnotationShaderProgram(gl);
		}

		if (label == null || label.getObject() == null)
			return false;
		
		initLabel(gl, annotation);

		renderState.attachTo(gl);
		regionRenderer.enable(gl, true);
		
		if (!label.getText().isEmpty()) {
			regionRenderer.getMatrix().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
			regionRenderer.getMatrix().glLoadIdentity();
			regionRenderer.getMatrix().glMultMatrixf(pmvMatrix.val, 0);

			
			float[] pos = annotation.getLabel().getLocation().getCoord();
			labelBillMat = createBillboardMat(labelBillMat, right, up, look, pos);
			if (!annotation.getOldAnnotationSystem())
				createAutoSizeMat(labelBillMat, label.getAlpha() * label.getSize());
			regionRenderer.getMatrix().glMultMatrixf(labelBillMat.val, 0);
			regionRenderer.getMatrix().glScalef(0.5f, 0.5f, 0.5f);

			// GLRegion render code here
			if (annotation.isTransparent()) {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), alphaTrans);
			} else {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), alphaNormal);
			}
			regionRenderer.getMatrix().update();
			if (!annotation.getOldAnnotationSystem())
				textRenderer.drawString3D(gl, regionRenderer, font,
					PIXEL_SIZE_PPI, label.getText(), new float[] { 1, 1,
							1, 1 }, new int[1]);
			else
				textRenderer.drawString3D(gl, regionRenderer, font, label.getSize(),
						label.getText(), new float[] { 1, 1,
								1, 1 }, new int[1]);
		}

		regionRenderer.enable(gl, false);
		GLUniformData vMat = ((I3DCamera) camera
				.getObject()).getUniformPrjMatrix(this.dimUniformPrjMatrix);
		GLUniformData pMat = ((I3DCamera) camera
				.getObject()).getUniformViewMatrix(this.dimUniformViewMatrix);
		gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);

		shaderState.useProgram(gl, true);
		shaderState.uniform(gl, vMat);
		shaderState.uniform(gl, pMat);
		// draw the leader line of the label
		if (label != null) {
			C3DElementBuffers buffer = label.getBuffer();
			if (buffer != null) {
				buffer.getVerticesVBO().enableBuffer(gl, true);
				// With only two vertices, the loop closes back along the same segment, drawing the
				// leader between the annotation location and the label.
				gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 2);
				buffer.getVerticesVBO().enableBuffer(gl, false);
			}
		}
		shaderState.useProgram(gl, false);

		return false;
}

	/**
	 * Draws one text per loaded component whose id has both a non-empty text and a location, then
	 * draws the leader segments from initQueryAnnotation in a single GL_LINES call. It returns
	 * false without drawing when the query has neither kind of object list, or when a loaded list
	 * or map is missing. Always returns false.
	 */
	private boolean renderQueryAnnotation(GL2ES2 gl, CAnnotation annotation,
			float[] up, float[] right, float[] look) {
		CColor3f color = annotation.getColor();
		CQueryAnnotationObject query = annotation.getQueryAnnotation();
		if (!shaderInitizalized) {
			shaderInitizalized = initAnnotationShaderProgram(gl);
		}

		if (query == null
				|| (query.getObjects() == null && query.getLoadedObjects() == null)) {
			return false;
		}

		if (annotation.getQueryAnnotation() != null && annotation.getQueryAnnotation().isModified()
				) {		
			initQueryAnnotation(gl, annotation);
		}
		
		// render query texts using regionRenderer
		renderState.attachTo(gl);
		regionRenderer.enable(gl, true);
		

		// A loaded object without a text or a location is skipped.
		ArrayList<CComponent> ids= annotation.getQueryAnnotation().getLoadedObjects();
		HashMap<String, String> texts = annotation.getQueryAnnotation().getLoadedAnnotationTexts();
		HashMap<String, CVector3f> locs = annotation.getQueryAnnotation().getLoadedLocations();
		
		if(ids == null || texts == null || locs == null){	
			return false;
		}
		
		float[] pos;
		// One scale for every text of this query; each text is still billboarded at its own
		// location.
		float autoSize = query.getAlpha() * query.getSize();
		
		for (CComponent id : ids) {
			String text = texts.get(id.getComponentId());
			CVector3f location = locs.get(id.getComponentId());
			if (text != null && location != null && !text.isEmpty()){
				pos = location.getCoord();
				regionRenderer.getMatrix().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
				regionRenderer.getMatrix().glLoadIdentity();
				regionRenderer.getMatrix().glMultMatrixf(pmvMatrix.val, 0);

				labelBillMat = createBillboardMat(labelBillMat, right, up, look,
						pos);
				createAutoSizeMat(labelBillMat, autoSize);

				regionRenderer.getMatrix().glMultMatrixf(labelBillMat.val, 0);
				regionRenderer.getMatrix().glScalef(0.5f, 0.5f, 0.5f);

				if (annotation.isTransparent()) {
					regionRenderer.getRenderState().setColorStatic(color.getRed(),
							color.getGreen(), color.getBlue(), alphaTrans);
				} else {
					regionRenderer.getRenderState().setColorStatic(color.getRed(),
							color.getGreen(), color.getBlue(), alphaNormal);
				}
				regionRenderer.getMatrix().update();
				textRenderer.drawString3D(gl, regionRenderer, font,
						PIXEL_SIZE_PPI, text, new float[] { 1, 1, 1, 1 },
						new int[1]);
			}
		}
		regionRenderer.enable(gl, false);

		GLUniformData vMat = ((I3DCamera) camera
				.getObject()).getUniformPrjMatrix(this.dimUniformPrjMatrix);
		GLUniformData pMat = ((I3DCamera) camera
				.getObject()).getUniformViewMatrix(this.dimUniformViewMatrix);
		gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);

		shaderState.useProgram(gl, true);
		shaderState.uniform(gl, vMat);
		shaderState.uniform(gl, pMat);

		// draw the leaderlines
		if (query != null) {
			C3DElementBuffers buffer = query.getBuffer();
			if (buffer != null) {
				buffer.getVerticesVBO().enableBuffer(gl, true);
				// The vertex count is two per loaded component id, each pair forming one leader
				// segment.
				gl.glDrawArrays(GL.GL_LINES, 0, ids.size() * 2);
				buffer.getVerticesVBO().enableBuffer(gl, false);
			}
		}

		shaderState.useProgram(gl, false);

		return false;
	}

	/**
	 * Draws the shared teardrop region at the annotation location, billboarded with the camera
	 * axes and scaled by pin alpha times size. Always returns false.
	 */
	private boolean renderPin(GL2ES2 gl, CAnnotation annotation, float[] up, float[] right, float[] look) {
		// Depth testing is made to always pass so the pin is drawn over scene geometry; the depth
		// function is set to GL_LESS again at the end.
		gl.glDepthFunc(GL.GL_ALWAYS);
		
		CColor3f color = annotation.getColor();
		CPinAnnotationObject pinAnnotation = annotation.getPinAnnotation();

		if(pinAnnotation != null){	
			initPin (gl, annotation);
			// render the pin shape using regionRenderer
			regionRenderer.enable(gl, true);
			regionRenderer.getRenderState().attachTo(gl);
			regionRenderer.getMatrix().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
			regionRenderer.getMatrix().glLoadIdentity();
			regionRenderer.getMatrix().glMultMatrixf(pmvMatrix.val, 0);
			float[] pos = annotation.getLocation().getCoord();
			labelBillMat = createBillboardMat(labelBillMat, right, up, look,pos);
			createAutoSizeMat(labelBillMat, pinAnnotation.getAlpha()*pinAnnotation.getSize());
			regionRenderer.getMatrix().glMultMatrixf(labelBillMat.val, 0);
			
			if (annotation.isTransparent()) {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), alphaTrans);
			} else {
				regionRenderer.getRenderState().setColorStatic(color.getRed(),
						color.getGreen(), color.getBlue(), 0.95f);
			}
			regionRenderer.getMatrix().update();
			this.region.draw(gl, regionRenderer, null);

			regionRenderer.enable(gl, false);
		}

		gl.glDepthFunc(GL.GL_LESS);
		
		return false;
	}
	
	/**
	 * Writes right, up, look and pOS into the matrix's four columns, so local x, y and z map onto
	 * the given axes and the local origin onto pOS. A null matrix is replaced by a new one, which
	 * is why callers assign the result.
	 */
	private CMat4 createBillboardMat(CMat4 mat,float[] right, float[] up, float[] look,float[] pOS) {
		if (mat == null)
			mat = new CMat4();
		mat.setColumns(right, up, look, pOS);

		return mat;
	}
	
	public boolean renderAnnotations(GLAutoDrawable drawable) {
		// Renders every visible annotation, query annotations included.
		return renderAnnotations(drawable, false);
	}
	
	/**
	 * @param drawable the drawable to render into
	 * @param excludeQueries <code>true</code> to skip annotations that contain a query annotation
	 * @return <code>true</code> if annotations have been added or removed, 
	 * <code>false</code> otherwise.
	 */
	public boolean renderAnnotations(GLAutoDrawable drawable, boolean excludeQueries) {
		
		// With no annotations this returns false at once and leaves the modified flag as it is for
		// a later call.
		if (annotations.isEmpty())
			return false;
		
		// dispose sets regionRenderer to null, so the render state and renderer are created again
		// here; their GL initialization follows in the loop below.
		if (regionRenderer == null) {
			renderState = RenderState.createRenderState(SVertex.factory());
			regionRenderer = RegionRenderer.create(renderState,
					RegionRenderer.defaultBlendEnable, null);
		}
		final GL2ES2 gl = drawable.getGL().getGL2ES2();
		//renders all annotations using region renderer
		
		float[] up=null, right=null, look=null;
		
		// Camera matrices, axes and region renderer setup are done once per call, on the first
		// annotation that will actually be drawn, so no GL setup runs when every annotation is
		// hidden or excluded.
		boolean initializedRegion = false;
		for (CAnnotation annotation : this.annotations.values()) {
			if (!annotation.isVisible())
				continue;
			if (annotation.getQueryAnnotation() != null && excludeQueries)
				continue;
			if (!initializedRegion) {
				
				renderState.attachTo(gl);
				if (!regionRenderer.isInitialized())
				{
					try {
						// A failed init is only reported on System.err, and rendering continues.
						regionRenderer.init(gl, renderModes);
					} catch (Exception e) {
						System.err.println("Error: cant render text");
					}
					regionRenderer.getRenderState().setColorStatic(1, 0, 0, alphaNormal);
				}
				regionRenderer.getMatrix().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
				regionRenderer.getMatrix().glLoadIdentity();
				

				((I3DCamera) camera
						.getObject()).getPmvMatrix(this.pmvMatrix);
				regionRenderer.getMatrix().glMultMatrixf(pmvMatrix.val, 0);
				up = ((I3DCamera) camera
						.getObject()).getVU();
				right = ((I3DCamera) camera
						.getObject()).getCameraRight().getCoord();
				// Only the look vector is normalized; up and right are used exactly as the camera
				// returns them.
				look = CAlgebra.normalize(((I3DCamera) camera
						.getObject()).getVD());
				regionRenderer.getMatrix().update();
				initializedRegion = true;
			}

			// Comment runs before label; its initAnnotation leaves the shared alpha update flag
			// for the label when one exists.
			if (annotation.getComment() != null){
				renderComment(gl, annotation, up, right, look);
			}

			CLabelObject label = annotation.getLabel();
			if (label != null && label.getObject() != null) {
				renderLabel(gl, annotation, up, right, look);
			}
			
			CDimensionObject dimension = annotation.getDimension();
			if (dimension != null && dimension.isIssueDimension()) {
				renderIssueDimension(gl, annotation, up, right, look);
			}

			if (annotation.getQueryAnnotation() != null && !excludeQueries){
				renderQueryAnnotation(gl, annotation, up, right, look);
			}
			
			if (annotation.getPinAnnotation() != null) {
				renderPin(gl, annotation, up, right, look);
			}
			
		}

		// The last GL error is stored in error and has no effect on the returned value.
		error = gl.glGetError();

		boolean changed = modified;
		modified = false;
		return changed;
	}

	public void clearAll() {
		// Marks modified; since renderAnnotations returns early while the map is empty, this
		// change is reported only once an annotation has been added and rendered.
		annotations.clear();
		modified = true;
	}

	public void dispose(GLAutoDrawable drawable) {
		// Resets shaderInitizalized so the line shader is rebuilt on next use. With a drawable,
		// the GL objects are destroyed; without one, only the references to the region renderer
		// and pin region are dropped.
		shaderInitizalized = false;
		if (drawable != null)
		{
			GL2ES2 gl = drawable.getGL().getGL2ES2();
			if (regionRenderer != null)
				regionRenderer.destroy(gl);
			shaderState.destroy(gl);
			//buffers owned by the shader state are gone, so every part is rebuilt on the next render
			for (CAnnotation annotation : annotations.values()) {
				if (annotation.getDimension() != null)
					annotation.getDimension().setModified(true);
				if (annotation.getLabel() != null)
					annotation.getLabel().setModified(true);
				if (annotation.getRedLines() != null)
					annotation.getRedLines().setModified(true);
				if (annotation.getQueryAnnotation() != null)
					annotation.getQueryAnnotation().setModified(true);
			}
			//the pin region only exists once a pin annotation has been rendered
			if (region != null)
				region.destroy(gl);
		}
		regionRenderer = null;
		region = null;
	}

	public void setProjectUnit(String unit) {
	}

}
