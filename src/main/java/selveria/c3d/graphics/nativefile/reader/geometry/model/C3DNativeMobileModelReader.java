package selveria.c3d.graphics.nativefile.reader.geometry.model;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;
import selveria.c3d.graphics.nativefile.lib.byteLib.CBytePrimitiveConverter;
import selveria.c3d.graphics.nativefile.reader.geometry.common.C3DGeometryObjectReader;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Reader that is designed for reading the MOBILE file.
 *  
 */
public class C3DNativeMobileModelReader extends C3DGeometryObjectReader {
	
	private byte[] buffTemp = new byte[4];
	// Wraps buffTemp so the same four bytes can be read as a float
	private ByteBuffer buffTempWrapper = ByteBuffer.wrap(buffTemp);
	
	/**
	 * Reads single model from the file.
	 * 
	 * @param source Array with data
	 * @return Model
	 * @throws CNativeFileException 
	 */
	public C3DHyperModel readModel(IByteBuffer source) throws CNativeFileException {
		C3DHyperModel model = new C3DHyperModel();
		
		// Read header & model details
		readSmallHeader(source);
		readModelDetails(model, source);

		// Check if new section block starts to place new C3DModelComponent
		if (source.get() != I3DObjectsIdentifiers.START_COMPONENT_CODE) {
			CNativeFileException ex = new CNativeFileException();
			ex.setMessage(CI18n.getString("File Corrupted: \"START COMPONENTS\" not found."));
			throw ex;
		}
		
		// Place components into model
		C3DHyperComponent comp;
		do {
			// HyperComponent, no cache
			comp = this.readComponent(source);
			if( comp != null)
				model.placeComponent(comp, null, null, 0, 0);
		} while (comp != null);
				
		return model;
	}
	
	/**
	 * Reads a component. Only cached components are supported.
	 * 
	 * @param buffer Data source
	 * @return C3DHyperComponent
	 */
	@Override
	public C3DHyperComponent readComponent(IByteBuffer buffer) throws CNativeFileException {
		C3DHyperComponent comp = null;
		byte section = buffer.get();

		switch (section) {
		case I3DObjectsIdentifiers.END_COMPONENT_CODE:
			break; // unsupported
			
		case I3DObjectsIdentifiers.HYPER_CACHE_COMPONENT_CODE:
			comp = readComponentCache(buffer, true, null);
			break;
			
		default: // unsupported
			break;
		}

		return comp;
	}
	
	/**
	 * Reads a component together with its cached mesh.
	 *
	 * @param buffer Data source
	 * @param hasID Whether the component ID precedes the data
	 * @param comp Component to fill, or null to create a new one
	 * @return C3DHyperComponent
	 * @throws CNativeFileException 
	 */
	private synchronized C3DHyperComponent readComponentCache(IByteBuffer buffer, boolean hasID, C3DHyperComponent comp) throws CNativeFileException {
		if (comp == null)
			comp = new C3DHyperComponent();
		
		try {
			if (hasID) {
				 buffer.get(buffTemp, 0, 4);
				 comp.setComponentID(CBytePrimitiveConverter.convertBytesToInt(buffTemp));
			}
			
			// Read bounding box
			comp.setBoundingBox(this.readBoundingBox(buffer));

			CHyperObject[] elements = new CHyperObject[1];  
			
			// Layer name - with just ONE object
			String layerName = this.readLayer(buffer);
			comp.setLayer(layerName);
			
			CHyperMeshCache mesh = new CHyperMeshCache();
			mesh.setMeshID(0);
			mesh.setLayerID(layerName);
							
			// Vertices
			 buffer.get(buffTemp, 0, 4);
			int size = CBytePrimitiveConverter.convertBytesToInt(buffTemp);
			FloatBuffer vertices = mesh.createVertexBuffer(size);
			for(int i = 0; i < size; i++) {
				
				 buffer.get(buffTemp, 0, 4);
				vertices.put(CBytePrimitiveConverter.convertBytesTofloat(buffTempWrapper));
				
				 buffer.get(buffTemp, 0, 4);
				vertices.put(CBytePrimitiveConverter.convertBytesTofloat(buffTempWrapper));
				
				 buffer.get(buffTemp, 0, 4);
				vertices.put(CBytePrimitiveConverter.convertBytesTofloat(buffTempWrapper));
				
			}
			vertices.rewind();
			
			// Normals
			FloatBuffer normals = mesh.createNormalBuffer(size);
			for(int i = 0; i < size; i++) {
				 buffer.get(buffTemp, 0, 4);
				normals.put(CBytePrimitiveConverter.convertBytesTofloat(buffTempWrapper));
				
				 buffer.get(buffTemp, 0, 4);
				normals.put(CBytePrimitiveConverter.convertBytesTofloat(buffTempWrapper));
				
				 buffer.get(buffTemp, 0, 4);
				normals.put(CBytePrimitiveConverter.convertBytesTofloat(buffTempWrapper));
			}
			normals.rewind();
			
			// Indices
			 buffer.get(buffTemp, 0, 4);
			size = CBytePrimitiveConverter.convertBytesToInt(buffTemp);
			ShortBuffer indices = (ShortBuffer)mesh.createMobileFaceBuffer(size);
			for (int i = 0; i < size; i++) {
				 buffer.get(buffTemp, 0, 4);
				indices.put((short)CBytePrimitiveConverter.convertBytesToInt(buffTemp));
				
				 buffer.get(buffTemp, 0, 4);
				indices.put((short)CBytePrimitiveConverter.convertBytesToInt(buffTemp));
				
				 buffer.get(buffTemp, 0, 4); 
				indices.put((short)CBytePrimitiveConverter.convertBytesToInt(buffTemp));
				
			}		
			indices.rewind();
				
			elements[0] = mesh;
			comp.setElements( elements);
		} catch (Exception ex) { 
			CNativeFileException nEx = new CNativeFileException();
			nEx.setPreviousException(ex);
			nEx.setMessage(CI18n.getString("Unable to read \"HYPER REUSE\" or \"HYPER MESH\" object from the file."));
			throw nEx;
		}

		return comp;
	}
	
	/**
	 * Read file's small header
	 * 
	 * @param buffer Reading buffer
	 * @throws CNativeFileException 
	 */
	@Override
	public void readSmallHeader(IByteBuffer buffer) throws CNativeFileException {
		super.readSmallHeader(buffer);
	}
	
	/**
	 * Reads model details from the file.
	 * 
	 * @param model Model
	 * @param source Data source
	 */
	@Override
	public void readModelDetails(C3DHyperModel model, IByteBuffer source) throws CNativeFileException {
		super.readModelDetails(model, source);
	}
	
	/**
	 * Gets the number of components within the file.
	 * 
	 * @return Number of components
	 */
	public int getNumComponents() {
		return numComponents;
	}
}
