/*
 * Parses a binary geometry stream into hyper model objects. The layout it reads is a fixed
 * 100-byte small header with version numbers, then a model-details record with name, distances,
 * bounding box and layers, then a sequence of components, each holding reuse, mesh or mesh-cache
 * elements. Most records begin with a one-byte identifier from I3DObjectsIdentifiers that is
 * checked before the payload is read. Each integer or float is taken from four bytes through
 * CBytePrimitiveConverter, and strings are a count followed by twice that many bytes. Component
 * readers descend recursively into elements, faces, vertices, normals, bounding boxes, medial axes
 * and quaternions, each consuming exactly its own bytes so the stream is left at the next record;
 * streamComponents instead seeks to offsets from a model header, refills existing components and
 * then generates mesh vertex normals.
 */
package selveria.c3d.graphics.nativefile.reader.geometry.common;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.core.hyper.CHyperSolidReuse;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.common.CAxisVertex;
import selveria.c3d.graphics.core.hyper.common.CMedialAxis;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.nativefile.base.CGeometryHeaderObject;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;
import selveria.c3d.graphics.nativefile.lib.byteLib.CBytePrimitiveConverter;
import selveria.c3d.graphics.nativefile.streamer.common.CGeometryModelHeader;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.geometry.CBoundingBox;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Keeps a four-byte scratch buffer, a normal generator, and the version numbers and component
 * count from the most recent small-header and model-details reads.
 */
public class C3DGeometryObjectReader {
	
	/**
	 * Component count from the model-details record; readModelDetails sets it whether or not a
	 * model object was supplied, and it stays 0 until then.
	 */
	protected int numComponents = 0;
	
	/**
	 * Used only by streamComponents, to rebuild vertex normals for mesh elements after they are
	 * read.
	 */
	private CVertexNormalGenerator generator;
	/**
	 * Four-byte scratch array shared by several readers; every method that fills it is
	 * synchronized, so two such calls on one reader do not run at once.
	 */
	private byte[] tempFourBytes;
	/**
	 * Wraps tempFourBytes, so bytes copied into the array are visible through this buffer; float
	 * conversions read from the buffer, while integer conversions read the array.
	 */
	private ByteBuffer tempFourBytesBuffer;

	/**
	 * Set by readSmallHeader from the four bytes after the version identifier; minorVersion comes
	 * from the next four.
	 */
	protected int majorVersion;
	protected int minorVersion;

	public C3DGeometryObjectReader() {
		generator = new CVertexNormalGenerator();
		tempFourBytes = new byte[4];
		tempFourBytesBuffer = ByteBuffer.wrap(tempFourBytes);
	}
	
	/**
	 * Reads an identifier byte, major version, minor version, a header-location identifier and 90
	 * reserved bytes, 1+4+4+1+90 = 100 bytes in all. A wrong first identifier throws before the
	 * version fields change; a wrong second identifier throws after they have already been
	 * overwritten.
	 */
	protected synchronized void readSmallHeader(IByteBuffer inFileStream) throws CNativeFileException {
		byte object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.VERSION_ID_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File Corrupted: \"HEADER INFORMATION\" not found."));
			throw nativeFileException;
		}
		
		inFileStream.get(tempFourBytes, 0, 4);
		majorVersion = CBytePrimitiveConverter.convertBytesToInt(tempFourBytes);
		inFileStream.get(tempFourBytes, 0, 4);
		minorVersion = CBytePrimitiveConverter.convertBytesToInt(tempFourBytes);
		
		object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.HEADER_LOCATION_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File Corrupted: \"HEADER INFORMATION\" not found."));
			throw nativeFileException;
		}
		
		// skip the reserved header bytes
		for(int i = 0; i < 90; i++)
			inFileStream.get();
	}
	
	/**
	 * Reads a 4-byte type and an 8-byte location, then consumes the entry's bounding box without
	 * keeping it, so the stream ends after the whole entry: 4+8+25 = 37 bytes. The returned object
	 * receives null as its third argument.
	 */
	protected CGeometryHeaderObject readHeaderObject(IByteBuffer inFileStream) throws CNativeFileException {
		byte[] eightBytes = new byte[8];
		inFileStream.get(eightBytes, 0, 4);
		int type = CBytePrimitiveConverter.convertBytesToInt(eightBytes);
		
		inFileStream.get(eightBytes, 0, 8);
		long location = CBytePrimitiveConverter.convertByteToLong(eightBytes);
		readBoundingBox(inFileStream);
		
		return new CGeometryHeaderObject(type, location, null); 
	}
	
	/**
	 * Reads the identifier, then name, max distance, min distance, component count, bounding box
	 * and layers, in that order. With a null model every field is still read and discarded, so the
	 * stream finishes past the record, and numComponents is updated either way.
	 */
	protected synchronized void readModelDetails(C3DHyperModel model, IByteBuffer inFileStream) throws CNativeFileException {
		byte object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.MODEL_DETAILS_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File Corrupted: \"MODEL DETAILS\" not found."));
			throw nativeFileException;
		}
		
		try {
			inFileStream.get(tempFourBytes, 0, 4);
			// The stored count is doubled to get the byte length, so a stored 6 reads 12 bytes; a
			// negative count throws NegativeArraySizeException, which the catch below wraps.
			int length = 2 * CBytePrimitiveConverter.convertBytesToInt(tempFourBytes);
			
			byte fileNameInBytes[] = new byte[length];
			inFileStream.get(fileNameInBytes, 0, length);
			if(model != null)
				model.setModelName(CBytePrimitiveConverter.convertBytesToString(fileNameInBytes));
			
			// Max distance comes before min distance in the stream, so the order of these two
			// reads matters.
			inFileStream.get(tempFourBytes, 0, 4);
			if(model != null)
				model.setMaxDistance(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			
			inFileStream.get(tempFourBytes, 0, 4);
			if(model != null)
				model.setMinDistance(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			
			inFileStream.get(tempFourBytes, 0, 4);
			numComponents = CBytePrimitiveConverter.convertBytesToInt(tempFourBytes);
			
			// The bounding box and layers must be consumed even without a model, or the next read
			// would start inside this record.
			if (model != null) {
				model.setModelBBox(readBoundingBox(inFileStream));				
				model.setLayers(readLayers(inFileStream));
			} else {
				readBoundingBox(inFileStream);
				readLayers(inFileStream);
			}
			
		} catch(Exception e) {
			// Any failure after the identifier check, including a CNativeFileException from the
			// nested readers, becomes the previous exception of this new one; the identifier check
			// above throws without wrapping.
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Layer\" object from the file."));
			throw nativeFileException;
		}	
	}
	
	/**
	 * Reads components in stream order until it has one per entry of idList. Each component whose
	 * ID is listed is read fully; the others are read only far enough to skip past them. Matched
	 * IDs are removed from idList, so the caller's list shrinks and ends empty on success. The
	 * result is in stream order, not idList order.
	 */
	protected C3DHyperComponent[] getComponents(IByteBuffer inFileStream, ArrayList<Integer> idList) throws CNativeFileException {
		byte object;
		byte[] fourBytes = new byte[4];
		int objectType;
		// Captured before the loop because searchID shrinks idList. With idList [7, 3] and stream
		// components 3, 5, 7, the target stays 2: component 3 fills slot 0, 5 is skipped, and 7
		// fills slot 1. An empty idList returns an empty array without reading anything.
		int numCompoenent = idList.size();
		C3DHyperComponent components[] = new C3DHyperComponent[numCompoenent];
		
		int objectNumber = 0;
		while (objectNumber != numCompoenent){
			object = inFileStream.get();
			
			// Reaching the end marker before every requested ID is found returns null and drops
			// any components already read.
			if (object == I3DObjectsIdentifiers.END_COMPONENT_CODE)
				return null;
			
			if (object != I3DObjectsIdentifiers.HYPER_COMPONENT_CODE) {
				CNativeFileException nativeFileException = new CNativeFileException();
				nativeFileException.setMessage(CI18n.getString("File is corrupted: \"HYPER COMPONENT\" or \"HYPER AXIS COMPONENT\" object not found."));
				throw nativeFileException;
			}
			
			// The component ID is consumed here to test it, so the readers below are told not to
			// read it again, and it is set on the component afterwards.
			inFileStream.get(fourBytes, 0, 4);
			objectType = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
			
			// A duplicated ID in idList is satisfied only when that ID appears twice in the
			// stream, because each match removes one entry.
			if (searchID(idList, objectType)) {
				components[objectNumber] = readHyperComponent(inFileStream, Boolean.FALSE, null);
				components[objectNumber].setComponentID(objectType);
				objectNumber++;
			} else {
				readReducedHyperComponent(inFileStream, Boolean.FALSE);
			}
		}
		return components;
	}
	
	/**
	 * For each component already in the list, seeks to the location that the model header gives
	 * for its ID, checks the component identifier, and rereads the full record, including the ID,
	 * into that same object. It then derives vertex normals for its mesh elements.
	 */
	public void streamComponents(CGeometryModelHeader model, IByteBuffer inFileStream, ArrayList<C3DHyperComponent> componentList) throws CNativeFileException {
		byte object;
		for(C3DHyperComponent aComponent : componentList){
			// The stored location must point at the component's identifier byte, since the next
			// read expects that marker.
			inFileStream.seek(model.getComponentHeader(aComponent.getComponentID()).getLocation());
			
			object = inFileStream.get();
			if (object != I3DObjectsIdentifiers.HYPER_COMPONENT_CODE) {
				CNativeFileException nativeFileException = new CNativeFileException();
				nativeFileException.setMessage(CI18n.getString("File Corrupted: \"START COMPONENT\" not found."));
				throw nativeFileException;
			}
			
			// Passing aComponent makes readHyperComponent overwrite its ID, bounding box and
			// elements instead of allocating a new component.
			readHyperComponent(inFileStream, Boolean.TRUE, aComponent);
			
			CHyperObject element_array[] = aComponent.getElements();
			// Only CHyperMesh elements get generated normals; reuse and mesh-cache elements are
			// left as read.
			if (element_array != null) {
				for(CHyperObject aElement : element_array) {
					if (aElement instanceof CHyperMesh) {
						generator.generateMeshVertexNormals((CHyperMesh)aElement);
					}
				}
			}
		}
		// Runs only after every component in the list has been read; an exception from any of them
		// skips it.
		inFileStream.reset();
	}
	
	/**
	 * Returns null at the end-of-components marker; otherwise returns a component with its ID and
	 * bounding box, its elements having been read only to advance the stream.
	 */
	protected C3DHyperComponent readReducedComponent(IByteBuffer inFileStream) throws CNativeFileException {
		byte object;
		
		object = inFileStream.get();

		if (object == I3DObjectsIdentifiers.END_COMPONENT_CODE)
			return null;
		else if (object == I3DObjectsIdentifiers.HYPER_COMPONENT_CODE)
			return readReducedHyperComponent(inFileStream, Boolean.TRUE);
		else {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File is corrupted: \"HYPER COMPONENT\" or \"HYPER AXIS COMPONENT\" object not found."));
			throw nativeFileException;
		}	
	}
	
	/**
	 * Follows the same layout as readHyperComponent but discards each element after reading it, so
	 * the result has a bounding box, an ID when componentIDFlag is set, and no elements.
	 */
	private C3DHyperComponent readReducedHyperComponent(IByteBuffer inFileStream, boolean componentIDFlag) throws CNativeFileException {
		C3DHyperComponent hyperComponent = new C3DHyperComponent();
		
		try {
			byte object;
			byte fourBytes[] = new byte[4];
			int objectNumber;
			
			// The flag is false when the caller has already consumed the ID.
			if(componentIDFlag){
				inFileStream.get(fourBytes, 0, 4);
				hyperComponent.setComponentID(CBytePrimitiveConverter.convertBytesToInt(fourBytes));
			}
			
			hyperComponent.setBoundingBox(readBoundingBox(inFileStream));

			inFileStream.get(fourBytes, 0, 4);
			int child_count = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
			
			// Every child must be read in full because element records carry no length prefix that
			// could be used to jump over them.
			for (objectNumber = 0; objectNumber < child_count; objectNumber++) {
				object = inFileStream.get();
				
				if (object == I3DObjectsIdentifiers.HYPER_REUSE_CODE) {
					readHyperReuse(inFileStream);
				} else if (object == I3DObjectsIdentifiers.HYPER_MESH_CODE) {
					readHyperMesh(inFileStream);
				} else if(object == I3DObjectsIdentifiers.HYPER_MESH_CACHE_CODE){
					readHyperMeshCache(inFileStream);
				} else {
					// An unknown tag means the stream position can no longer be trusted, so
					// reading stops; the catch below turns this into the cause of the wrapped
					// exception.
					CNativeFileException nativeFileException = new CNativeFileException();
					nativeFileException.setMessage(CI18n.getString("File is corrupted: \"HYPER REUSE\" or \"HYPER MESH\" Object not found"));
					throw nativeFileException;
				}
			}
			
			return hyperComponent;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"HYPER Component\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Like readReducedComponent, but keeps every element; null marks the end of the component
	 * list.
	 */
	protected C3DHyperComponent readComponent(IByteBuffer inFileStream) throws CNativeFileException {
		byte object;
		
		object = inFileStream.get();

		if (object == I3DObjectsIdentifiers.END_COMPONENT_CODE)
			return null;
		else if (object == I3DObjectsIdentifiers.HYPER_COMPONENT_CODE)
			return readHyperComponent(inFileStream, Boolean.TRUE, null);
		else {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File is corrupted: \"HYPER COMPONENT\" or \"HYPER AXIS COMPONENT\" object not found."));
			throw nativeFileException;
		}	
	}
	
	/**
	 * Reads a component after its identifier byte: an optional 4-byte ID, bounding box, child
	 * count, then children, each introduced by a tag byte for reuse, mesh or mesh cache. A
	 * supplied hyperComponent is filled and returned, otherwise a new one is made. Elements are
	 * set only after every child succeeds, so on failure a supplied component keeps its earlier
	 * elements but may already have a new ID and bounding box.
	 */
	private C3DHyperComponent readHyperComponent(IByteBuffer inFileStream, boolean componentIDFlag, C3DHyperComponent hyperComponent) throws CNativeFileException {
		if (hyperComponent == null)
			hyperComponent = new C3DHyperComponent();
		
		try {
			byte object;
			byte fourBytes[] = new byte[4];
			int objectNumber;
			
			if(componentIDFlag){
				inFileStream.get(fourBytes, 0, 4);
				hyperComponent.setComponentID(CBytePrimitiveConverter.convertBytesToInt(fourBytes));
			}
						
			hyperComponent.setBoundingBox(readBoundingBox(inFileStream));

			inFileStream.get(fourBytes, 0, 4);
			int child_count = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
			
			// A child count of 0 gives an empty element array rather than null; a negative count
			// throws and is wrapped below.
			CHyperObject element_array[] = new CHyperObject[child_count];

			for (objectNumber = 0; objectNumber < element_array.length; objectNumber++) {
				object = inFileStream.get();
				
				if (object == I3DObjectsIdentifiers.HYPER_REUSE_CODE) {
					element_array[objectNumber] = readHyperReuse(inFileStream);
				} else if (object == I3DObjectsIdentifiers.HYPER_MESH_CODE) {
					element_array[objectNumber] = readHyperMesh(inFileStream);
				} else if(object == I3DObjectsIdentifiers.HYPER_MESH_CACHE_CODE){
					element_array[objectNumber] = readHyperMeshCache(inFileStream);
				} else {
					CNativeFileException nativeFileException = new CNativeFileException();
					nativeFileException.setMessage(CI18n.getString("File is corrupted: \"HYPER REUSE\" or \"HYPER MESH\" or \"HYPER MESH CACHE\" Object not found"));
					throw nativeFileException;
				}
			}
			
			hyperComponent.setElements(element_array);
			return hyperComponent;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"HYPER REUSE\" or \"HYPER MESH\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads the quaternion identifier and four floats in x, y, z, w order, 17 bytes in all.
	 */
	private synchronized CQuaternion readQuaternion(IByteBuffer inFileStream) throws CNativeFileException {
		byte object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.QUATERNION_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File is corrupted: \"QUATERNION\" not found."));
			throw nativeFileException;
		}
		
		CQuaternion quaternion = new CQuaternion();
		
		try {
			inFileStream.get(tempFourBytes, 0, 4);
			quaternion.setX(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			
			inFileStream.get(tempFourBytes, 0, 4);
			quaternion.setY(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			
			inFileStream.get(tempFourBytes, 0, 4);
			quaternion.setZ(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			
			inFileStream.get(tempFourBytes, 0, 4);
			quaternion.setW(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			
			return quaternion;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Quaternion\" object from the file."));
			throw nativeFileException;
		}
	}

	/**
	 * Reads an axis-vertex identifier and three float coordinates, 13 bytes.
	 */
	private synchronized CAxisVertex readAxisVertex(IByteBuffer inFileStream) throws CNativeFileException {
		byte object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.AXIS_VERTEX_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File is corrupted: \"AXIS VERTEX\" not found."));
			throw nativeFileException;
		}
		
		CAxisVertex axisVertex = new CAxisVertex();
		
		try {
			float point[] = new float[3];
			for (int i = 0; i < point.length; i++) {
				inFileStream.get(tempFourBytes, 0, 4);
				point[i] = CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer);
			}
			
			axisVertex.setCoord(point);
			
			return axisVertex;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Axis Vertex\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads the identifier, a distance float, a vertex count and that many axis vertices, each
	 * with its own identifier. A count of 2 consumes 1+4+4+2×13 = 35 bytes.
	 */
	private synchronized CMedialAxis readMedialAxis(IByteBuffer inFileStream) throws CNativeFileException {
		byte object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.MEDIAL_AXIS_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File is corrupted: \"MEDIAL AXIS\" not found."));
			throw nativeFileException;
		}
		
		CMedialAxis medialAxis = new CMedialAxis();
		
		try {
			inFileStream.get(tempFourBytes, 0, 4);
			medialAxis.setDistance(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));

			inFileStream.get(tempFourBytes, 0, 4);
			// The array size comes straight from the stream; a count of 0 gives an empty axis.
			CAxisVertex axisVertexArray[] = new CAxisVertex[CBytePrimitiveConverter.convertBytesToInt(tempFourBytes)];
			
			for (int i = 0; i < axisVertexArray.length; i++) {
				axisVertexArray[i] = readAxisVertex(inFileStream);
			}
			
			medialAxis.setAxis(axisVertexArray);
			
			return medialAxis;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Medial Axis\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Normals have no identifier byte, only a 4-byte ID and three floats (16 bytes), so the caller
	 * must already know that a normal comes next.
	 */
	private synchronized C3DNormal readNormal(IByteBuffer inFileStream) throws CNativeFileException {
		C3DNormal normal = new C3DNormal();
		float point[] = new float[3];
		
		try {
			inFileStream.get(tempFourBytes, 0, 4);
			normal.setId(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));
			
			for(int i = 0; i < point.length; i++) {
				inFileStream.get(tempFourBytes, 0, 4);
				point[i] = CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer);
			}
			normal.setCoord(point);
			
			return normal;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Normal\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Mesh vertices likewise have no identifier, only ID then x, y, z: 16 bytes.
	 */
	private synchronized CHMVertex readMeshVertex(IByteBuffer inFileStream) throws CNativeFileException {
		CHMVertex hmVertex = new CHMVertex();
		
		try { 
			inFileStream.get(tempFourBytes, 0, 4);
			hmVertex.setVertexID(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));

			inFileStream.get(tempFourBytes, 0, 4);
			hmVertex.setX(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));

			inFileStream.get(tempFourBytes, 0, 4);
			hmVertex.setY(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));

			inFileStream.get(tempFourBytes, 0, 4);
			hmVertex.setZ(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			
			return hmVertex;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Mesh Vertex\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads a 4-byte count and then twice that many bytes, so a count of 4 reads 8 bytes; element
	 * layer IDs use the same layout. It uses its own array instead of tempFourBytes.
	 */
	protected String readLayer(IByteBuffer inFileStream) throws CNativeFileException {
		byte fourBytes[] = new byte[4];
		
		try {
			inFileStream.get(fourBytes, 0, 4);
			int length = 2 * CBytePrimitiveConverter.convertBytesToInt(fourBytes);
			
			byte fileNameInBytes[] = new byte[length];
			inFileStream.get(fileNameInBytes, 0, length);
			return CBytePrimitiveConverter.convertBytesToString(fileNameInBytes);
		} catch(Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Layer\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads the layers identifier, a layer count and that many strings in readLayer's format; a
	 * count of 0 gives an empty list.
	 */
	protected ArrayList<String> readLayers(IByteBuffer inFileStream) throws CNativeFileException {
		byte object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.MODEL_LAYERS_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File is corrupted: \"MODEL LAYERS\" not found."));
			throw nativeFileException;
		}
		
		ArrayList<String> layerArray = new ArrayList<String>();
		
		try {
			byte fourBytes[] = new byte[4];
			inFileStream.get(fourBytes, 0, 4);
			int numLayers = CBytePrimitiveConverter.convertBytesToInt(fourBytes);

			for(int i = 0; i < numLayers; i++) {
				layerArray.add(readLayer(inFileStream));
			}
			
			return layerArray;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Layers\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads a face with no identifier byte: face ID, an int passed to setNormal, face type, one
	 * concave byte, vertex count and indices, then a hole count and the holes. A triangle with no
	 * holes takes 4+4+4+1+4+12+4 = 33 bytes.
	 */
	private CHMFace readFace(IByteBuffer inFileStream) throws CNativeFileException {
		CHMFace hollowFace = new CHMFace();
		
		try {
			byte fourBytes[] = new byte[4];

			inFileStream.get(fourBytes, 0, 4);
			hollowFace.setFaceID(CBytePrimitiveConverter.convertBytesToInt(fourBytes));

			inFileStream.get(fourBytes, 0, 4);
			hollowFace.setNormal(CBytePrimitiveConverter.convertBytesToInt(fourBytes));
			
			inFileStream.get(fourBytes, 0, 4);
			hollowFace.setFaceType(CBytePrimitiveConverter.convertBytesToInt(fourBytes));
			
			hollowFace.setConcave(CBytePrimitiveConverter.convertByteToBoolean(inFileStream.get()));
			
			inFileStream.get(fourBytes, 0, 4);
			int numOfVertices = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
			hollowFace.setNumVertices(numOfVertices);

			// With zero vertices setVertices is not called, so the face keeps whatever CHMFace
			// starts with.
			if (numOfVertices != 0) {
				int vertexpos[] = new int[numOfVertices];
				for (int i = 0; i < numOfVertices; i++) {
					inFileStream.get(fourBytes, 0, 4);
					vertexpos[i] = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
				}
				hollowFace.setVertices(vertexpos);
			}

			inFileStream.get(fourBytes, 0, 4);
			int numOfHoles = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
			hollowFace.setNumHoles(numOfHoles);

			// Each hole uses the face layout without the hole section, so holes cannot contain
			// holes; they are read inline, in stream order.
			if (numOfHoles != 0) {
				ArrayList<CHMFace> holeArray = new ArrayList<CHMFace>();
				for (int j = 0; j < numOfHoles; j++) {
					CHMFace hole = new CHMFace();
					
					inFileStream.get(fourBytes, 0, 4);
					hole.setFaceID(CBytePrimitiveConverter.convertBytesToInt(fourBytes));

					inFileStream.get(fourBytes, 0, 4);
					hole.setNormal(CBytePrimitiveConverter.convertBytesToInt(fourBytes));
					
					inFileStream.get(fourBytes, 0, 4);
					hole.setFaceType(CBytePrimitiveConverter.convertBytesToInt(fourBytes));
					
					hole.setConcave(CBytePrimitiveConverter.convertByteToBoolean(inFileStream.get()));
					
					inFileStream.get(fourBytes, 0, 4);
					int numOfHollowFaceVertices = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
					hole.setNumVertices(numOfHollowFaceVertices);

					if (numOfHollowFaceVertices != 0) {
						int vertexpos[] = new int[numOfHollowFaceVertices];
						for (int i = 0; i < numOfHollowFaceVertices; i++) {
							inFileStream.get(fourBytes, 0, 4);
							vertexpos[i] = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
						}
						hole.setVertices(vertexpos);
					}
					
					holeArray.add(hole);
				}
				hollowFace.setHoles(holeArray);
			}

			return hollowFace;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to write \"Unable to read \"Face\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads the bounding-box identifier, then three min floats and three max floats, 25 bytes; min
	 * is always read before max.
	 */
	protected synchronized CBoundingBox readBoundingBox(IByteBuffer inFileStream) throws CNativeFileException {
		byte object = inFileStream.get();
		if (object != I3DObjectsIdentifiers.BOUNDING_BOX_CODE) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setMessage(CI18n.getString("File is corrupted: \"BOUNDIND BOX\" not found."));
			throw nativeFileException;
		}
		
		try {
			float min[] = new float[3];
			float max[] = new float[3];
			
			for (int i = 0; i < min.length; i++) {
				inFileStream.get(tempFourBytes, 0, 4);
				min[i] = CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer);
			}
			for (int i = 0; i < min.length; i++) {
				inFileStream.get(tempFourBytes, 0, 4);
				max[i] = CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer);
			}

			return new CBoundingBox(min, max);
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to write \"Unable to read \"Bounding Box\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads a reuse element after its tag byte: reuse ID, unit solid ID, layer string, scale xyz,
	 * translation xyz, quaternion and sampling type, followed by either a bounding box or a medial
	 * axis, chosen by the sampling type.
	 */
	private synchronized CHyperSolidReuse readHyperReuse(IByteBuffer inFileStream) throws CNativeFileException {
		CHyperSolidReuse hyperSolid = new CHyperSolidReuse();
		
		try {
			inFileStream.get(tempFourBytes, 0, 4);
			hyperSolid.setReuseID(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));
			
			inFileStream.get(tempFourBytes, 0, 4);
			hyperSolid.setUnitSolidID(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));
			
			hyperSolid.setLayerID(readLayer(inFileStream));
			
			float point[] = new float[3];
			for(int i = 0; i < point.length; i++){
				inFileStream.get(tempFourBytes, 0, 4);
				point[i] = CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer);
			}
			hyperSolid.setScale(point);
			
			// A fresh array is allocated rather than refilling the one already passed to setScale.
			point = new float[3];
			for (int i = 0; i < point.length; i++) {
				inFileStream.get(tempFourBytes, 0, 4);
				point[i] = CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer);
			}
			hyperSolid.setTranslate(point);
			
			hyperSolid.setQuat(readQuaternion(inFileStream));
			
			inFileStream.get(tempFourBytes, 0, 4);
			hyperSolid.setSamplingType(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));
			// The sampling type is read back from hyperSolid for this test; any value other than
			// ISamplingType.BOUNDING_BOX_SAMPLING is read as a medial axis, which must then start
			// with its own identifier.
			if (hyperSolid.getSamplingType() == ISamplingType.BOUNDING_BOX_SAMPLING)
				hyperSolid.setBox(readBoundingBox(inFileStream));
			else
				hyperSolid.setMedialAxis(readMedialAxis(inFileStream));
			
			return hyperSolid;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Hyper Solid\" object from the file."));
			throw nativeFileException;
		}
	}
	
	/**
	 * Reads a mesh element after its tag byte: mesh ID, layer string, and sampling type with a
	 * bounding box or medial axis. Then come face, vertex and normal sections, each a 4-byte count
	 * followed by that many records. The method is not synchronized itself, but its vertex and
	 * normal helpers are.
	 */
	private CHyperMesh readHyperMesh(IByteBuffer inFileStream) throws CNativeFileException {
		CHyperMesh hyperMesh = new CHyperMesh();
		
		try {
			byte fourBytes[] = new byte[4];
			
			inFileStream.get(fourBytes, 0, 4);
			hyperMesh.setMeshID(CBytePrimitiveConverter.convertBytesToInt(fourBytes));
			
			hyperMesh.setLayerID(readLayer(inFileStream));
			
			inFileStream.get(fourBytes, 0, 4);
			int samplingType = CBytePrimitiveConverter.convertBytesToInt(fourBytes);
			hyperMesh.setSamplingType(samplingType);
			
			// Compares with the literal 1; any other value reads a medial axis.
			if(1 == samplingType) {
				hyperMesh.setBox(readBoundingBox(inFileStream));
			} else {
				hyperMesh.setMedialAxis(readMedialAxis(inFileStream));
			}

			inFileStream.get(fourBytes, 0, 4);
			CHMFace faceArray[] = new CHMFace[CBytePrimitiveConverter.convertBytesToInt(fourBytes)];
			for (int i = 0; i < faceArray.length; i++) {
				faceArray[i] = readFace(inFileStream);
			}
			hyperMesh.setFaces(faceArray);
			
			inFileStream.get(fourBytes, 0, 4);
			CHMVertex vertexArray[] = new CHMVertex[CBytePrimitiveConverter.convertBytesToInt(fourBytes)];
			for(int i = 0; i < vertexArray.length; i++) {
				vertexArray[i] = readMeshVertex(inFileStream);
			}
			hyperMesh.setVertices(vertexArray);
			
			inFileStream.get(fourBytes, 0, 4);
			C3DNormal normalArray[] = new C3DNormal[CBytePrimitiveConverter.convertBytesToInt(fourBytes)];
			for(int i = 0; i < normalArray.length; i++) {
				normalArray[i] = readNormal(inFileStream);
			}
			hyperMesh.setNormals(normalArray);
			
			// Runs only after faces, vertices and normals have all been set on the mesh.
			hyperMesh.explodeComplexVertices();
			return hyperMesh;
		} catch (Exception e) {
			CNativeFileException nativeFileException = new CNativeFileException();
			nativeFileException.setPreviousException(e);
			nativeFileException.setMessage(CI18n.getString("Unable to read \"Hyper Mesh\" object from the file."));
			throw nativeFileException;
		}
	}

	/**
	 * Reads a mesh cache after its tag byte: layer string, bounding box, a vertex count with three
	 * floats per vertex, the same count of three-float normals, then a face count with three ints
	 * per face. The mesh ID is not stored in the stream and is fixed at 0. There is no try block
	 * here, so failures reach the caller unwrapped.
	 */
	private synchronized CHyperMeshCache readHyperMeshCache(IByteBuffer inFileStream) throws CNativeFileException {
		CHyperMeshCache cache = new CHyperMeshCache();
		cache.setMeshID(0);
		cache.setLayerID(readLayer(inFileStream));
		
		cache.setBox(readBoundingBox(inFileStream));
		
		inFileStream.get(tempFourBytes, 0, 4);
		// For a count of 4, twelve floats (48 bytes) fill the vertex buffer and another twelve
		// fill the normal buffer; the normal section has no count of its own.
		int length = CBytePrimitiveConverter.convertBytesToInt(tempFourBytes);

		FloatBuffer buffer = cache.createVertexBuffer(length);
		for (int i = 0; i < length; i++) {
			inFileStream.get(tempFourBytes, 0, 4);
			buffer.put(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			inFileStream.get(tempFourBytes, 0, 4);
			buffer.put(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			inFileStream.get(tempFourBytes, 0, 4);
			buffer.put(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
		}
		// Rewinding puts the filled buffer's position back at zero, so it reads from the start.
		buffer.rewind();
		
		buffer = cache.createNormalBuffer(length);
		for (int i = 0; i < length; i++) {
			inFileStream.get(tempFourBytes, 0, 4);
			buffer.put(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			inFileStream.get(tempFourBytes, 0, 4);
			buffer.put(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
			inFileStream.get(tempFourBytes, 0, 4);
			buffer.put(CBytePrimitiveConverter.convertBytesTofloat(tempFourBytesBuffer));
		}
		buffer.rewind();

		inFileStream.get(tempFourBytes, 0, 4);
		// length is reused for the face count; each face supplies three ints, so 2 faces read 6
		// ints.
		length = CBytePrimitiveConverter.convertBytesToInt(tempFourBytes);

		IntBuffer intBuffer = (IntBuffer) cache.createDesktopFaceBuffer(length);
		for (int i = 0; i < length; i++) {
			inFileStream.get(tempFourBytes, 0, 4);
			intBuffer.put(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));
			inFileStream.get(tempFourBytes, 0, 4);
			intBuffer.put(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));
			inFileStream.get(tempFourBytes, 0, 4);
			intBuffer.put(CBytePrimitiveConverter.convertBytesToInt(tempFourBytes));
		}
		intBuffer.rewind();
		
		return cache;
	}

	/**
	 * Reports whether value is in list and removes its first occurrence when found. The Integer
	 * from the list is unboxed for the == test, so values compare by number, and remove(i) takes
	 * the int index, removing by position.
	 */
	private boolean searchID(ArrayList<Integer> list, int value) {
		int size = list.size();
		boolean found = false;
		for (int i = 0; i < size; i++) {
			if (list.get(i) == value) {
				list.remove(i);
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Returns the first component whose ID equals value, or null when none does; the list is left
	 * unchanged.
	 */
	private C3DHyperComponent searchComponentsID(ArrayList<C3DHyperComponent> list, int value) {
		C3DHyperComponent component = null;
		
		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (list.get(i).getComponentID() == value) {
				component = list.get(i);
				break;
			}
		}
		
		return component;
	}
}
