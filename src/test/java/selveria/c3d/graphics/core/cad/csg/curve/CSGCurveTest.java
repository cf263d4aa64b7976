package selveria.c3d.graphics.core.cad.csg.curve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CVector3f;

public class CSGCurveTest {

	@Test
	public void trimmedEllipseRunsAlongTheEllipseBetweenTheTrims() {
		CSGEllipse ellipse = new CSGEllipse(3, 1, 0, 360, null, new float[]{1, 2, 0});
		CSGTrimmedCurve quarter = new CSGTrimmedCurve(ellipse, 0, 90, null, null, true, true, true);

		ArrayList<CSGVertex> points = quarter.generatePointBasedCurve().getPointString().getPointLists();

		assertArrayEquals(new float[]{4, 2, 0}, points.get(0).getCoord(), 1e-5f);
		assertArrayEquals(new float[]{1, 3, 0}, points.get(points.size() - 1).getCoord(), 1e-5f);
		for (CSGVertex p : points) {
			float x = (p.getX() - 1) / 3, y = p.getY() - 2;
			assertEquals(1, x * x + y * y, 1e-5);
		}
	}

	@Test
	public void bSplineIsEvaluatedAcrossItsKnotSpans() {
		ArrayList<CVector3f> control = new ArrayList<CVector3f>();
		control.add(new CVector3f(0, 0, 0));
		control.add(new CVector3f(1, 2, 0));
		control.add(new CVector3f(3, 2, 0));
		control.add(new CVector3f(4, 0, 0));
		CSGBSpline spline = new CSGBSpline(3, 7, new Double[]{0d, 0d, 0d, 1d, 2d, 2d, 2d}, control);
		spline.setResolution(4);

		ArrayList<CSGVertex> points = spline.generatePointBasedCurve().getPointString().getPointLists();

		float[][] expected = {{0, 0, 0}, {1, 1.5f, 0}, {2, 2, 0}, {3, 1.5f, 0}, {4, 0, 0}};
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], points.get(i).getCoord(), 1e-5f);
		}
	}

	@Test
	public void clockwiseTrimmedFullArcRunsRoundTheCircle() {
		CSGArc arc = new CSGArc(2, 0, 360, null, new float[]{1, 2, 0});
		CSGTrimmedCurve circle = new CSGTrimmedCurve(arc, 0, 360, null, null, true, true, false);

		ArrayList<CSGVertex> points = circle.generatePointBasedCurve().getPointString().getPointLists();

		assertArrayEquals(new float[]{3, 2, 0}, points.get(0).getCoord(), 1e-5f);
		// Clockwise, the second point lies below the centre.
		assertTrue(points.get(1).getY() < 2);
		for (CSGVertex p : points) {
			float x = p.getX() - 1, y = p.getY() - 2;
			assertEquals(4, x * x + y * y, 1e-4);
		}
	}

	@Test
	public void polylineTrimmedByPointsStartsAtTheFirstTrim() {
		CSGPolyline line = new CSGPolyline();
		for (int x = 0; x <= 3; x++) {
			line.addVertex(new CSGVertex(x, 0, 0));
		}
		CSGTrimmedCurve piece = new CSGTrimmedCurve(line, 0, 0, new float[]{1.5f, 0, 0}, new float[]{2.5f, 0, 0}, false, false, true);

		ArrayList<CSGVertex> points = piece.generatePointBasedCurve().getPointString().getPointLists();

		float[][] expected = {{1.5f, 0, 0}, {2, 0, 0}, {2.5f, 0, 0}};
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], points.get(i).getCoord(), 1e-5f);
		}
	}
}
