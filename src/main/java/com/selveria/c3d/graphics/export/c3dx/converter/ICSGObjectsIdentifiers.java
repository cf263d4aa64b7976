/*
 * Holds one distinct byte code per CSG shape, curve kind, trim element, transform and start or end
 * marker. Being compile-time constants, they can serve directly as switch labels.
 */
package com.selveria.c3d.graphics.export.c3dx.converter;

public interface ICSGObjectsIdentifiers {

   /**
    * Values must stay distinct, since two equal constants could not both be labels in one switch.
    */
   public final static byte CSG_BOOLEAN_SUBTRACTION_CODE = 1;
   public final static byte CSG_BSPLINE_SURFACE_CODE = 2;
   public final static byte CSG_CONE_CODE = 3;
   public final static byte CSG_CYLINDER_CODE = 4;
   public final static byte CSG_EXTRUDED_SURFACE_CODE = 5;
   public final static byte CSG_POLYGON_ARRAY_CODE = 6;
   public final static byte CSG_REVOLVED_SURFACE_CODE = 7;
   public final static byte CSG_RULED_SURFACE_CODE = 8;
   public final static byte CSG_SKEWED_CONE_CODE = 9;
   /**
    * The start and end markers take the paired, consecutive codes 10 to 15, one pair each for
    * components, surfaces and curves.
    */
   public final static byte START_COMPONENT_CODE = 10;
   public final static byte END_COMPONENT_CODE = 11;
   public final static byte START_SURFACE_CODE = 12;
   public final static byte END_SURFACE_CODE = 13;
   public final static byte START_CURVE_CODE = 14;
   public final static byte END_CURVE_CODE = 15;
   public final static byte CSG_SPHERE_CODE = 16;
   public final static byte CSG_SWEPT_SURFACE_CODE = 17;
   public final static byte CSG_TORUS_CODE = 18;
   public final static byte CSG_TRIANGULAR_ARRAY_CODE = 19;
   public final static byte CSG_TRIMMED_BY_PLANE_SURFACE_CODE = 20;
   public final static byte CSG_BREP_SURFACE_CODE = 21;
   /**
    * No constant here uses codes 22 to 25.
    */
   public final static byte QUATERNION_CODE = 26;
   public final static byte MATRIX_CODE = 27;
   public final static byte CSG_POINTSTRING_CODE = 28;
   public final static byte CPLANE_CODE = 29;
   /**
    * No constant here uses codes 30 and 31.
    */
   public final static byte CP_TRIM_CURVE_CODE = 32;
   public final static byte CP_TRIM_LOOP_CODE = 33;
   public final static byte CSG_ARC_CODE = 34;
   public final static byte CSG_BSPLINE_CODE = 35;
   public final static byte CSG_CONTOUR_CODE = 36;
   public final static byte CSG_ELLIPSE_CODE = 37;
   public final static byte CSG_LOOPS_CODE = 38;
   public final static byte CSG_POINTSTRING_BASED_CODE=39;
   public final static byte CSG_POLYGON_CODE=40;
   public final static byte CSG_POLYLINE_CODE=41;
   /**
    * Codes 42 to 47 are unused, so numbering resumes at 48.
    */
   public final static byte CSG_POLYCURVE_CODE = 48;
   public final static byte CSG_TRIANGLE_CODE = 49;
   /**
    * The largest code is 50, well inside the byte range of -128 to 127.
    */
   public final static byte CSG_TRIMMED_CURVE_CODE = 50;
}
