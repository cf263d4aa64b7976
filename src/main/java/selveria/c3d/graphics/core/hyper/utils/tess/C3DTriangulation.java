/*
 * Factory for the triangulator: create always returns a new sweep-line triangulator built with
 * false.
 */
package selveria.c3d.graphics.core.hyper.utils.tess;

import selveria.c3d.graphics.core.hyper.utils.tess.sweep.C3DSweepTriangulator;

public class C3DTriangulation {

	/**
	 * C3DTriangulation by sweep line algorithm 
	 */
	public static I3DTriangulator create() {
		return new C3DSweepTriangulator(false);
	}
}
