/*
 * Declares the triangulator contract shared by the tessellation implementations, along with
 * integer codes for errors, winding rules, properties, callbacks, primitive kinds and contour
 * orientation. Faces are queued one at a time with addFace and turned into triangles by generate,
 * or a whole mesh is handled in one call by generateMesh. reset clears what has been queued.
 * getLoops exposes the queued loops, and generateLoop takes CSG loops instead of mesh faces.
 */
package selveria.c3d.graphics.core.hyper.utils.tess;

import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.utils.tess.delaunay.C3DLoop;

import java.util.ArrayList;

public interface I3DTriangulator {
	
   /* Boolean */
   int TESS_FALSE =   0;
   int TESS_TRUE  =   1;
   
   /*        Errors:        */
   int TESS_MISSING_BEGIN_POLYGON               = 100151;
   int TESS_MISSING_END_POLYGON                 = 100153;
   int TESS_MISSING_BEGIN_CONTOUR               = 100152;
   int TESS_MISSING_END_CONTOUR                 = 100154;
   int TESS_COORD_TOO_LARGE                     = 100155;
   int TESS_NEED_COMBINE_CALLBACK               = 100156;

   /* Constants */
   public int TESS_INVALID_ENUM                 = 100900;
   /**
    * Coordinate magnitude limit; unlike the other fields it is a double, not an int code.
    */
   static final double TESS_MAX_COORD = 1.0e150;


   /* Windings */
   int TESS_WINDING_ODD                       = 100130;
   int TESS_WINDING_NONZERO                   = 100131;
   int TESS_WINDING_POSITIVE                  = 100132;
   int TESS_WINDING_NEGATIVE                  = 100133;
   int TESS_WINDING_ABS_GEQ_TWO               = 100134;
   
   /**
    * Property keys; their values lie in a separate range from the winding rule values above.
    */
   int TESS_WINDING_RULE                      = 100140;
   int TESS_BOUNDARY_ONLY                     = 100141;
   int TESS_TOLERANCE                        = 100142;
   int TESS_AVOID_DEGENERATE_TRIANGLES         = 100149;


   /* Callbacks */
   int TESS_BEGIN                               = 100100;
   int TESS_VERTEX                              = 100101;
   int TESS_END                                 = 100102;
   int TESS_EDGE_FLAG                           = 100104;
   int TESS_COMBINE                             = 100105;
   int TESS_BEGIN_DATA                          = 100106;
   int TESS_VERTEX_DATA                         = 100107;
   int TESS_END_DATA                            = 100108;
   int TESS_ERROR_DATA                          = 100109;
   int TESS_EDGE_FLAG_DATA                      = 100110;
   int TESS_COMBINE_DATA                        = 100111;


   /* Enumerations */
   int TESS_SMOOTH                              = 100000;
   int TESS_FLAT                                = 100001;
   int TESS_NONE                                = 100002;
   int TESS_POINT                               = 100010;
   int TESS_LINE                                = 100011;
   int TESS_FILL                                = 100012;
   int TESS_SILHOUETTE                          = 100013;
   int TESS_INSIDE                               = 100021;
   int TESS_OUTSIDE                              = 100020;

   /* Contours */
   int TESS_CCW                         = 100121;
   int TESS_CW                          = 100120;
   int TESS_INTERIOR                    = 100122;
   int TESS_EXTERIOR                    = 100123;
   int TESS_UNKNOWN                     = 100124;


   /* Constants */
   int TESS_INVALID_VALUE                       = 100901;
   int TESS_INVALID_OPERATION                   = 100904;


   /*        Errors:        */
   int TESS_ERROR                               = 100103;

   /*        Errors:        */
   int TESS_OUT_OF_MEMORY                       = 100902;

	void reset();

	/**
	 * Triangulates every face of the mesh; in C3DDelaunayTriangulator this means addFace for each
	 * face, then generate, then reset.
	 */
	ArrayList<CHMTriangle> generateMesh(CHyperMesh mesh);
	
    void addFace(CHyperMesh mesh, CHMFace face, CHMVertex[] vertices);
    
    ArrayList<CHMTriangle> generate();

	/**
	 * In C3DDelaunayTriangulator this returns the loops queued by addFace and not yet cleared by
	 * reset.
	 */
	ArrayList<C3DLoop> getLoops();

	ArrayList<CHMTriangle> generateLoop(CSGLoops loops);
}
