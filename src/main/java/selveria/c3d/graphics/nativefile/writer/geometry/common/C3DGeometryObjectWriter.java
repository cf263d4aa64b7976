/*
 * Serializes a component's geometry into a tagged binary stream: each record opens with a one-byte
 * code from I3DObjectsIdentifiers, followed by ints and floats produced by the shared
 * CPrimitiveByteConverter. writeComponent first validates the component's elements. It then writes
 * a component header and bounding box, followed by one record per surviving element. Meshes are
 * written as triangle caches, and reuse instances as transform records carrying either a box or a
 * medial axis. Every write method returns the bytes it counted, and callers add these up into the
 * size of the enclosing record. The triangulator and normal generator are static and shared by all
 * writers, while the error list belongs to each instance and is reset for every component.
 */
package selveria.c3d.graphics.nativefile.writer.geometry.common;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.core.hyper.CHyperSolidReuse;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.common.C3DUnitReuseGenerator;
import selveria.c3d.graphics.core.hyper.common.CAxisVertex;
import selveria.c3d.graphics.core.hyper.common.CMedialAxis;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;
import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;
import selveria.c3d.graphics.nativefile.lib.byteLib.CPrimitiveByteConverter;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.log.ILog;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses use the protected entry points. Each private writer catches any failure and throws a
 * CNativeFileException that keeps the original exception as its previous exception.
 */
public abstract class C3DGeometryObjectWriter
{
	/**
	 * Turns primitives and strings into byte arrays. The byte counts in every method assume 4
	 * bytes per int or float and 1 per boolean or tag.
	 */
	protected CPrimitiveByteConverter pbc = new CPrimitiveByteConverter();
	/**
	 * Static, so one triangulator is created for the first writer and reused by every later one;
	 * init checks it for null to decide whether to build it.
	 */
	protected static I3DTriangulator  triangulator;
	/**
	 * Assigned in the same step as the triangulator, so whenever the triangulator is set, this is
	 * set too.
	 */
	protected static CVertexNormalGenerator generator;
	protected ILog log;
	/**
	 * Built per instance in init: a 12-segment unit cylinder that is triangulated and then given
	 * vertex normals.
	 */
	protected CHyperMesh              unitCylinder;
	/**
	 * Collects messages about meshes rejected as invalid. It is cleared at the start of every
	 * component, so it only ever describes the most recent component written.
	 */
	private ArrayList<String>         errors = new ArrayList<String>();
	
	/**
	 * Running init here means the shared triangulator and generator exist before any write method
	 * can reach them.
	 */
	public C3DGeometryObjectWriter(ILog pLog)
	{
		this.log = pLog;
		init();
	}
	
	/**
	 * Creates the shared triangulator and normal generator on first use
	 * and builds the unit cylinder for this writer
	 */
	private void init()
	{
		// Only the triangulator is tested, because the generator is created in the same block; a
		// null triangulator therefore means both are missing.
		if( triangulator==null ){
			triangulator = C3DTriangulation.create();
			generator = new CVertexNormalGenerator();
		}
		
		unitCylinder = C3DUnitReuseGenerator.generateUnitCylinder( 12 );
		// The triangle cache has to be set before vertex normals are generated, the same order
		// used for component meshes below.
		unitCylinder.setCache( triangulator.generateMesh( unitCylinder ) );
		generator.generateMeshVertexNormalsTri( unitCylinder );
	}
	
	/**
	 * 
	 *  Description: write a component to file
	 */ 
	protected int writeComponent( OutputStream os, C3DHyperComponent comp ) throws CNativeFileException {
		int numBytes = 0;
		
		// Writes nothing and returns 0 when none of the component's elements survive validation.
		numBytes += writeHyperComponent(os, comp);
		
		return numBytes;
	}
	
	/**
	 * Returns the live list rather than a copy, so writing the next component clears what the
	 * caller is holding.
	 */
	public ArrayList<String> getErrors(){
		return errors;
	}
	
	/**
	 * 
	 *  Description: write the component and its valid elements to file
	 */ 
	private int writeHyperComponent(OutputStream os, C3DHyperComponent comp ) throws CNativeFileException{
		int numBytes=0;
		    	
    	// Clearing here limits the error list to the problems of this one component.
    	errors.clear();
    	CHyperObject[] objects = comp.getElements();
    	ArrayList<CHyperObject> validObjects = new ArrayList<CHyperObject>();
    	// First pass: skips nulls and keeps only valid meshes, mesh caches and reuse instances.
    	// Elements of any other type are dropped, so the element count written later equals the
    	// number of records that follow it.
    	for(CHyperObject pCHo:objects){
    		if(pCHo==null)
    			continue;
    		if(pCHo instanceof CHyperMesh) {
    			// Each mesh is re-triangulated and given fresh normals before the validity test,
    			// so isValid judges the newly generated cache. If generation throws, the mesh is
    			// left out without an error entry.
    			try{
    				((CHyperMesh)pCHo).setCache( triangulator.generateMesh( ( CHyperMesh ) pCHo ) );
    				generator.generateMeshVertexNormalsTri((CHyperMesh)pCHo);
    				if(pCHo.isValid())
    					validObjects.add(pCHo);
    				else
    					errors.add("Element: " + ((CHyperMesh)pCHo).getMeshID() + " has invalid geometry");
    			}catch(Exception ex){
    				// The cache could not be generated; the element is skipped
    			}
    		} else if (pCHo instanceof CHyperMeshCache || pCHo instanceof CHyperSolidReuse){
    			// Invalid mesh caches and reuse instances are dropped silently; unlike meshes,
    			// they add no message to the error list.
    			if(pCHo.isValid())
    				validObjects.add(pCHo);
    		}
    	}
    	
    	//No valid objects, cannot print empty component
    	if(validObjects.size()==0)
    		return numBytes;
    	
    	// Layout: tag, component ID, bounding box, element count, then one record per valid
    	// element. The helpers throw CNativeFileException, which is also an Exception, so the
    	// catch below re-wraps it under the component message and keeps it as the previous
    	// exception.
    	try {
    		int nComponentID = comp.getComponentID();
        	os.write( I3DObjectsIdentifiers.HYPER_COMPONENT_CODE );            numBytes++;
        	os.write( pbc.convertIntToBytes( nComponentID ) );                           numBytes+=4;
        	numBytes += writeBoundingBox(os, comp.getBoundingBox());        
        	os.write( pbc.convertIntToBytes( validObjects.size() ) );                     numBytes+=4;
        	Iterator<CHyperObject> it = validObjects.iterator();
        	while(it.hasNext()){
        		CHyperObject obj = it.next();
        		if ( obj instanceof CHyperMesh ) {
        			// Meshes are written in the cache layout, not the topology layout of
        			// writeHyperMesh, so their records carry the same HYPER_MESH_CACHE_CODE tag as
        			// CHyperMeshCache elements.
        			numBytes += writeHyperMeshCache(os, (CHyperMesh)obj);
        		}else if ( obj instanceof CHyperMeshCache) {
        			numBytes += writeHyperMeshCache(os, (CHyperMeshCache)obj);
        		}else if ( obj instanceof CHyperSolidReuse ) {
        			numBytes += writeHyperReuse(os, (CHyperSolidReuse)obj);
        		}
        	}
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"HYPER COMPONENT\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }

		return numBytes;
	}
	/**
	 * 
	 *  Description: write a quaternion (x, y, z, w) to the file. 
	 */ 
	private int writeQuaternion(OutputStream os, CQuaternion quat ) throws CNativeFileException{
		int numBytes=0;
		try {
			// The record is the tag plus the x, y, z and w floats, 17 bytes in all.
			os.write( I3DObjectsIdentifiers.QUATERNION_CODE ); numBytes++;
			os.write( pbc.convertFloatToBytes(quat.getX())); numBytes+=4;
			os.write( pbc.convertFloatToBytes(quat.getY())); numBytes+=4;
			os.write( pbc.convertFloatToBytes(quat.getZ())); numBytes+=4;
			os.write( pbc.convertFloatToBytes(quat.getW())); numBytes+=4;
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Quaternion\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	private int writeAxisVertex(OutputStream os, CAxisVertex av ) throws CNativeFileException{
		int numBytes=0;
		try {
			// The tag plus the first three coordinates, 13 bytes per axis vertex. getCoord must
			// return at least three entries.
			os.write( I3DObjectsIdentifiers.AXIS_VERTEX_CODE ); numBytes++;
			float[] coord = av.getCoord();
			os.write( pbc.convertFloatToBytes(coord[0])); numBytes+=4;
			os.write( pbc.convertFloatToBytes(coord[1])); numBytes+=4;
			os.write( pbc.convertFloatToBytes(coord[2])); numBytes+=4;
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"AxisVertex\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	private int writeMedialAxis(OutputStream os, CMedialAxis ax ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Layout: tag, distance, vertex count, then one axis-vertex record per vertex. For
			// example, an axis with 2 vertices counts 1 + 4 + 4 + 2 × 13 = 35 bytes.
			os.write( I3DObjectsIdentifiers.MEDIAL_AXIS_CODE ); numBytes++;
			os.write( pbc.convertFloatToBytes(ax.getDistance())); numBytes+=4;
			CAxisVertex[] vs = ax.getAxis();
			os.write( pbc.convertIntToBytes( vs.length ) ); numBytes+=4;
			for(CAxisVertex a: vs)
				numBytes+=writeAxisVertex(os, a);
			
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"medialAxis\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	private int writeNormal(OutputStream os, C3DNormal norm ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Normals carry no tag because they appear inside a mesh record after their count: an
			// ID plus x, y and z, 16 bytes each.
			os.write( pbc.convertIntToBytes( norm.getId() ) ); numBytes+=4;
			float[] n = norm.getCoord();
			os.write( pbc.convertFloatToBytes(n[0])); numBytes+=4;
			os.write( pbc.convertFloatToBytes(n[1])); numBytes+=4;
			os.write( pbc.convertFloatToBytes(n[2])); numBytes+=4;
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Normal\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	private int writeVertex(OutputStream os, CHMVertex v ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Also untagged and 16 bytes: vertex ID then x, y and z, the same shape as a normal
			// record.
			os.write( pbc.convertIntToBytes( v.getVertexID() ) ); numBytes+=4;
			os.write( pbc.convertFloatToBytes(v.getX())); numBytes+=4;
			os.write( pbc.convertFloatToBytes(v.getY())); numBytes+=4;
			os.write( pbc.convertFloatToBytes(v.getZ())); numBytes+=4;
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Normal\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	
	/**
	 * 
	 *  Description: write a Layer Name or Drawing Type
	 */ 
	protected int writeLayer(OutputStream os, String layer ) throws CNativeFileException{
		int numBytes=0;
		try {
			// The prefix holds the character count, while the byte total below counts two bytes
			// per character. For example, "Wall" adds 4 + 8 = 12 bytes.
			os.write( pbc.convertIntToBytes( layer.length() ) ); numBytes+=4;
			os.write( pbc.convertStringToBytes(layer));
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Layer Name\" "
	                                            +"on the ouput file." ) );
	            throw ex;
	        }
		numBytes+=layer.length()*2; //Strings are saved as unicode
		return numBytes;
	}
	
	protected int writeLayers(OutputStream os, ArrayList<String> list ) throws CNativeFileException{
		int numBytes=0;
		try {
			// An empty list still writes the tag and a zero count, 5 bytes, and stops there.
			os.write(I3DObjectsIdentifiers.MODEL_LAYERS_CODE); numBytes++;
			os.write( pbc.convertIntToBytes( list.size() ) ); numBytes+=4;
			if(list.size()==0)
				return numBytes;
			Iterator<String> it = list.iterator();
			while(it.hasNext()) {
				// Each layer name gets its own length prefix but no tag.
				numBytes+=writeLayer(os, it.next());
			}
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Layer Name\" "
	                                            +"on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	
	/**
	 * 
	 *  Description: write the faces contained in the mesh to file
	 */ 
	private int writeMeshFace(OutputStream os, CHMFace f ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Per face: ID, normal index, face type, concave flag, vertex count, vertex indices,
			// hole count. A triangle with no holes takes 4 + 4 + 4 + 1 + 4 + 12 + 4 = 33 bytes.
			os.write( pbc.convertIntToBytes( f.getFaceID() ) ); numBytes+=4;
			os.write( pbc.convertIntToBytes( f.getNormal() ) ); numBytes+=4;
			os.write( pbc.convertIntToBytes( f.getFaceType() ) ); numBytes+=4;
			os.write( pbc.convertBooleanToByte( f.isConcave() ) ); numBytes++;
			os.write( pbc.convertIntToBytes( f.getNumVertices() ) ); numBytes+=4;
			int[] v = f.getVertices();
			// The count written above comes from getNumVertices, but this loop runs over the array
			// length, so a reader depends on the two being equal.
			for(int i=0;i<v.length;i++){
				int vIndex = v[i];
				os.write(pbc.convertIntToBytes(vIndex)); numBytes+=4;
			}
			os.write( pbc.convertIntToBytes( f.getNumHoles() ) ); numBytes+=4;
			if(f.getNumHoles()==0)
				return numBytes;
			ArrayList<CHMFace> cf = f.getHoles();
			// Holes use the face layout without the trailing hole count, so holes cannot contain
			// holes in the file.
			for(CHMFace hole:cf){
				os.write( pbc.convertIntToBytes( hole.getFaceID() ) ); numBytes+=4;
				os.write( pbc.convertIntToBytes( hole.getNormal() ) ); numBytes+=4;
				os.write( pbc.convertIntToBytes( hole.getFaceType() ) ); numBytes+=4;
				os.write( pbc.convertBooleanToByte( hole.isConcave() ) ); numBytes++;
				os.write( pbc.convertIntToBytes( hole.getNumVertices() ) ); numBytes+=4;
				
				v = hole.getVertices();
				for(int i=0;i<v.length;i++){
					int vIndex = v[i];
					os.write(pbc.convertIntToBytes(vIndex)); numBytes+=4;
				}
			}
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Face\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	/**
	 * 
	 *  Description: write a boundingbox to the file. 
	 */ 
	protected int writeBoundingBox(OutputStream os, CBoundingBox box ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Tag, then every low coordinate, then every high coordinate. With three-element
			// arrays that is 1 + 12 + 12 = 25 bytes. The array lengths are not written, so a
			// reader must already know them.
			os.write( I3DObjectsIdentifiers.BOUNDING_BOX_CODE ); numBytes++;
			float[] low = box.getLow();
			for(int i=0; i<low.length;i++){
				os.write( pbc.convertFloatToBytes(low[i])); numBytes+=4;
			}
			float[] high = box.getHigh();
			for(int i=0; i<high.length;i++){
				os.write( pbc.convertFloatToBytes(high[i])); numBytes+=4;
			}
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Bounding Box\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	/**
	 * 
	 *  Description: write the solid reuse to file
	 */ 
	private int writeHyperReuse(OutputStream os, CHyperSolidReuse reuse ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Layout: tag, reuse ID, unit solid ID, layer, scale floats, translate floats,
			// quaternion, sampling type, then either a box or a medial axis. The scale and
			// translate lengths are not stored.
			os.write( I3DObjectsIdentifiers.HYPER_REUSE_CODE ); numBytes++;
			os.write( pbc.convertIntToBytes( reuse.getReuseID() ) ); numBytes+=4;
			os.write( pbc.convertIntToBytes( reuse.getUnitSolidID() ) ); numBytes+=4;
			numBytes+=writeLayer(os, reuse.getLayerID());
			float[] scale = reuse.getScale();
			for(int i=0; i<scale.length;i++){
				os.write( pbc.convertFloatToBytes(scale[i])); numBytes+=4;
			}
			float[] translate = reuse.getTranslate();
			for(int i=0; i<translate.length;i++){
				os.write( pbc.convertFloatToBytes(translate[i])); numBytes+=4;
			}
			
			numBytes+=writeQuaternion(os, reuse.getQuat());
			os.write( pbc.convertIntToBytes( reuse.getSamplingType() ) ); numBytes+=4;
			
			// A bounding box sampling writes the box. Any other value writes the medial axis, so a
			// reader has to branch on the same test.
			if(reuse.getSamplingType()==ISamplingType.BOUNDING_BOX_SAMPLING)
				numBytes+=writeBoundingBox(os,reuse.getBox());
			else
				numBytes+=writeMedialAxis(os, reuse.getMedialAxis());
			
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Hyper Solid Reuse\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	/**
	 * 
	 *  Description: write the mesh to file
	 */ 
	private int writeHyperMesh(OutputStream os, CHyperMesh mesh ) throws CNativeFileException{
		int numBytes=0;
		try {
			// The full topology layout: tag, mesh ID, layer, sampling type, box or medial axis,
			// then the faces, vertices and vertex normals, each list preceded by its count.
			os.write( I3DObjectsIdentifiers.HYPER_MESH_CODE ); numBytes++;
			os.write( pbc.convertIntToBytes( mesh.getMeshID() ) ); numBytes+=4;
			numBytes+=writeLayer(os, mesh.getLayerID());
		
			os.write( pbc.convertIntToBytes( mesh.getSamplingType() ) ); numBytes+=4;
			
			if(mesh.getSamplingType()==ISamplingType.BOUNDING_BOX_SAMPLING)
				numBytes+=writeBoundingBox(os,mesh.getBox());
			else
				numBytes+=writeMedialAxis(os, mesh.getMedialAxis());
			//Faces
			os.write( pbc.convertIntToBytes( mesh.getFaces().length ) ); numBytes+=4;
			CHMFace[] faces = mesh.getFaces();
			for(CHMFace f : faces){
				numBytes+=writeMeshFace( os, f );
			}
			
			//Vertices
			os.write( pbc.convertIntToBytes( mesh.getVertices().length ) ); numBytes+=4;
			CHMVertex[] vertices = mesh.getVertices();
			for(CHMVertex v : vertices){
				numBytes+=writeVertex( os, v );
			}
			//Normals
			os.write( pbc.convertIntToBytes( mesh.getVerticesNormals().length ) ); numBytes+=4;
			C3DNormal[] normals = mesh.getVerticesNormals();
			for(C3DNormal n : normals){
				// A missing normal is replaced by a default one, so the count written above still
				// matches the number of normal records that follow.
				if(n==null)
					n = new C3DNormal(0, 0, 0.0f, 0.0f, 1.0f);
				numBytes+=writeNormal( os, n );
			}
			
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"Hyper Mesh\" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	
	protected int writeHyperMeshCache(OutputStream os, CHyperMesh mesh ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Cache layout: tag, layer, box, vertex count, xyz per vertex, one normal per vertex,
			// triangle count, then three vertex references per triangle. No mesh ID is written.
			os.write( I3DObjectsIdentifiers.HYPER_MESH_CACHE_CODE ); numBytes++;
			numBytes+=writeLayer(os, mesh.getLayerID());
			
			numBytes+=writeBoundingBox(os,mesh.getBox());
		
			int meshVertices = mesh.getVertices().length;
			os.write( pbc.convertIntToBytes( meshVertices ) ); numBytes+=4;
			
			CHMVertex[] vertices = mesh.getVertices();
			for(int i=0;i<vertices.length;i++){
				CHMVertex v = vertices[i]; 
				os.write( pbc.convertFloatToBytes(v.getX())); numBytes+=4;
				os.write( pbc.convertFloatToBytes(v.getY())); numBytes+=4;
				os.write( pbc.convertFloatToBytes(v.getZ())); numBytes+=4;
			}
			
			C3DNormal[] normals = mesh.getVerticesNormals();
			// The loop runs over the vertices rather than the normals, so exactly one normal is
			// written per vertex. A short normal array, or one with null entries, is padded with a
			// default normal, and any extra normals are ignored.
			for(int i=0;i<vertices.length;i++){
				C3DNormal n = null;
				if(i<normals.length)
					n = normals[i];
								
				if(n==null)
					n = new C3DNormal(0, 0, 0.0f, 0.0f, 1.0f);
				
				float[] f = n.getCoord();
				os.write( pbc.convertFloatToBytes(f[0])); numBytes+=4;
				os.write( pbc.convertFloatToBytes(f[1])); numBytes+=4;
				os.write( pbc.convertFloatToBytes(f[2])); numBytes+=4;
			}
			
			// A null cache is written as zero triangles with no index data.
			int cacheSize = mesh.getCache()==null ? 0 : mesh.getCache().size();
			os.write( pbc.convertIntToBytes( cacheSize ) ); numBytes+=4;
			ArrayList<CHMTriangle> tris = mesh.getCache();
			if(tris!=null){
				for(CHMTriangle tri : tris){
					CHMVertex[] vs = tri.getVertices();
					// Each triangle corner is written as the vertex's own ID from getVertexID, not
					// as its position in the vertex array.
					os.write( pbc.convertIntToBytes( vs[0].getVertexID() ) ); numBytes+=4;
					os.write( pbc.convertIntToBytes( vs[1].getVertexID() ) ); numBytes+=4;
					os.write( pbc.convertIntToBytes( vs[2].getVertexID() ) ); numBytes+=4;
				}
			}	
			
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"HYPER MESH CACHE \" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}
	
	protected int writeHyperMeshCache(OutputStream os, CHyperMeshCache mesh ) throws CNativeFileException{
		int numBytes=0;
		try {
			// Produces the same byte layout as the CHyperMesh overload, but reads its data from
			// NIO buffers using relative get calls.
			os.write( I3DObjectsIdentifiers.HYPER_MESH_CACHE_CODE ); numBytes++;
			numBytes+=writeLayer(os, mesh.getLayerID());
			
			numBytes+=writeBoundingBox(os,mesh.getBox());
		
			int meshVertices = mesh.getNumVertices();
			os.write( pbc.convertIntToBytes( meshVertices ) ); numBytes+=4;
			
			FloatBuffer vertices = mesh.getVertices();
			// Reads 3 floats per vertex starting at the buffer's current position, so the buffer
			// must begin at its start. Rewinding afterwards leaves it ready for the next reader.
			for(int i=0;i<meshVertices;i++){
				os.write( pbc.convertFloatToBytes(vertices.get())); numBytes+=4;
				os.write( pbc.convertFloatToBytes(vertices.get())); numBytes+=4;
				os.write( pbc.convertFloatToBytes(vertices.get())); numBytes+=4;
			}
			((Buffer)vertices).rewind();
			FloatBuffer normals = mesh.getNormals();
			for(int i=0;i<meshVertices;i++){
				os.write( pbc.convertFloatToBytes(normals.get())); numBytes+=4;
				os.write( pbc.convertFloatToBytes(normals.get())); numBytes+=4;
				os.write( pbc.convertFloatToBytes(normals.get())); numBytes+=4;
			}
			((Buffer)normals).rewind();
			
			// Each face contributes three indices, 12 bytes.
			int cacheSize = mesh.getNumFaces();
			os.write( pbc.convertIntToBytes( cacheSize ) ); numBytes+=4;
			Buffer tris = mesh.getFaces();
			int index1,index2,index3;
			if(tris!=null){
				for(int i=0;i<cacheSize;i++){
					// Index buffers may hold ints or shorts; both kinds are widened to 4-byte ints
					// in the file.
					if(tris instanceof IntBuffer){
						index1 = ((IntBuffer)tris).get();
						os.write( pbc.convertIntToBytes( index1 ) ); numBytes+=4;
						index2 = ((IntBuffer)tris).get();
						os.write( pbc.convertIntToBytes( index2 ) ); numBytes+=4;
						index3 = ((IntBuffer)tris).get();
						os.write( pbc.convertIntToBytes( index3 ) ); numBytes+=4;
					}else if(tris instanceof ShortBuffer){
						// Masking reads each 16-bit index as unsigned, so a stored short of -1
						// becomes 65535 rather than a negative int.
						index1 = ((ShortBuffer)tris).get() & 0xFFFF;
						os.write( pbc.convertIntToBytes( index1 ) ); numBytes+=4;
						index2 = ((ShortBuffer)tris).get() & 0xFFFF;
						os.write( pbc.convertIntToBytes( index2 ) ); numBytes+=4;
						index3 = ((ShortBuffer)tris).get() & 0xFFFF;
						os.write( pbc.convertIntToBytes( index3 ) ); numBytes+=4;
						
					}
					
				}
			}
			// Rewound like the vertex and normal buffers, so a later write starts again from the
			// first index.
			if(tris!=null)
				tris.rewind();
			
           } catch (Exception e) {
	            CNativeFileException ex = new CNativeFileException();
	            ex.setPreviousException( e );
	            ex.setMessage( CI18n.getString( "Unable to write "
	                                            + "\"HYPER MESH CACHE \" "
	                                            +"object on the ouput file." ) );
	            throw ex;
	        }
		return numBytes;
	}

}
