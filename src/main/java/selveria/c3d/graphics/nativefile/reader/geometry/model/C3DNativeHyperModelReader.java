package selveria.c3d.graphics.nativefile.reader.geometry.model;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.common.C3DUnitReuseGenerator;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;
import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;
import selveria.c3d.graphics.nativefile.base.CGeometryHeaderObject;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;
import selveria.c3d.graphics.nativefile.reader.geometry.common.C3DGeometryObjectReader;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;

import java.util.ArrayList;

/**
 *  Reads native geometric model (Models, components, objects) from a file into
 *  geometric viewer object.<br/><br/>
 */
public class C3DNativeHyperModelReader extends C3DGeometryObjectReader {
	
	private I3DTriangulator triangulator;
	private CVertexNormalGenerator generator;
	private int cvCount;
	private int ctCount;
	
	/**
	 * Creates a new instance.
	 */
	public C3DNativeHyperModelReader() {
		triangulator = C3DTriangulation.create();
		generator = new CVertexNormalGenerator();
		
		CHyperMesh unit = C3DUnitReuseGenerator.generateUnitCylinder(12);
		unit.setCache(triangulator.generateMesh(unit));
		cvCount = unit.getVertices().length;
		ctCount = unit.getCache().size();
	}
	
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
		C3DHyperComponent component;
		do {
			component = this.readComponent(source);
			if( component != null)
				model.placeComponent(component, triangulator, generator, cvCount, ctCount);
		} while (component != null);
				
		return model;
	}
	
	/**
	 * Similar to readComponent(), but it places read components into the 
	 * array rather than into the model.
	 * 
	 * @param dbuff Buffer
	 * @param compIDs Array list of component IDs to be read
	 * @return Cached array results
	 * @throws CNativeFileException
	 */
	@Override
	public C3DHyperComponent[] getComponents(IByteBuffer dbuff, ArrayList<Integer> compIDs) throws CNativeFileException {
		
		// Read header & model details
		readSmallHeader(dbuff);
		C3DHyperModel model = new C3DHyperModel();
		readModelDetails(model, dbuff);
		
		// Check if new section block starts to place new C3DModelComponent
		if (dbuff.get() != I3DObjectsIdentifiers.START_COMPONENT_CODE) {
			CNativeFileException ex = new CNativeFileException();
			ex.setMessage(CI18n.getString("File Corrupted: \"START COMPONENTS\" not found."));
			throw ex;
		}
		
		if (numComponents != compIDs.size())
			return super.getComponents(dbuff, compIDs);
		
		C3DHyperComponent[] comps = new C3DHyperComponent[numComponents];
		
		int i = 0;
		C3DHyperComponent comp;
		
		do {
			comp = readComponent(dbuff);
			if (comp != null)
				comps[i++] = comp;
		} while (comp != null);
		
		return comps;
	}
	
	/**
	 * Reads a component.
	 * 
	 * @param buffer Byte buffer containing the data
	 * @return C3DHyperComponent
	 * 
	 */
	@Override
	public C3DHyperComponent readComponent(IByteBuffer buffer) throws CNativeFileException {
		return super.readComponent(buffer);
	}
	
	/**
	 * Reads a reduced component from the file.
	 * 
	 * @param dbuff Byte buffer containing the data
	 * @return C3DHyperComponent instance
	 * @throws CNativeFileException 
	 */
	@Override
	public C3DHyperComponent readReducedComponent(IByteBuffer dbuff) throws CNativeFileException {
		return super.readReducedComponent(dbuff);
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
	 * Reads a generic header object.
	 *
	 * @param buffer Byte buffer containing the data
	 * @return Header object
	 * @throws CNativeFileException 
	 */
	@Override
	public CGeometryHeaderObject readHeaderObject(IByteBuffer buffer) throws CNativeFileException {
		return super.readHeaderObject(buffer);
	}
	
	/**
	 * Reads model details from the file.
	 * 
	 * @param model Model
	 * @param source Byte buffer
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
