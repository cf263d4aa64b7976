package selveria.c3d.graphics.nativefile.writer.geometry.model;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.cad.lhm.CLHComponent;
import selveria.c3d.graphics.core.cad.lhm.CLHModel;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.common.CHyperGenerator;
import selveria.c3d.graphics.nativefile.base.CGeometryHeaderObject;
import selveria.c3d.graphics.nativefile.writer.geometry.common.C3DGeometryObjectWriter;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.log.ILog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class C3DNativeHyperModelWriter extends C3DGeometryObjectWriter
{
	/**
	 * Define the file 'header' data object ArrayList.The header holds the information about
	 * the various components of the .c3d file also holds the pointers which defines the location
	 * of these components within the file stream.
	 */
	 private ArrayList<CGeometryHeaderObject> header;
	 
	 /**
	  * Number of bytes written so far to the complete model stream.
	  */
	 private long currentByteCount;
	 
	 /**
	  * The version number of major and minor versions.
	  */
	 private int majorVersion;
	 private int minorVersion;
	 
	 /**
	  * Creates a writer that reports problems to the given log.
	  * @param log 
	  */
	 public C3DNativeHyperModelWriter(ILog log) 
	 {
		 super(log);
		 // The header list and currentByteCount belong to the writer and are reset at the start
		 // of each write, so every write with the same instance starts from a clean state.
		 this.header = new ArrayList<CGeometryHeaderObject>(10);
		 this.currentByteCount = 0;
		 this.majorVersion = 0;
		 this.minorVersion = 1;
	 }
	 
	 public void writeLHHyperModel(CLHModel model, int maxComponentID, OutputStream partialModelOut, OutputStream completeModelOut) throws CNativeFileException	 
	 {
		this.header.clear();
		this.currentByteCount = 0;
		if(partialModelOut != null )
			this.writeSmallHeader(partialModelOut);
		// Only the complete stream's byte counts are added, so every offset this writer records is
		// a position in completeModelOut. The partial stream gets the same layout, but its return
		// values are ignored.
		this.currentByteCount+=this.writeSmallHeader(completeModelOut);
		
		model.recomputeModelBoundingBox();
		// LH models carry no minimum distance, so 0 is written in the min slot alongside the box's
		// max distance.
		float[] minMaxDistance=new float[]{model.getModelBBox().getMaxDistance(), 0.0F};
		if(partialModelOut != null )		
			this.writeModelDetails(model.getModelName(), minMaxDistance, model.getNumComponents(), model.getModelBBox(), model.getLayers(),partialModelOut);		 
		this.currentByteCount+=this.writeModelDetails(model.getModelName(), minMaxDistance, model.getNumComponents(), model.getModelBBox(), model.getLayers(),completeModelOut);
		
		ArrayList<CLHComponent> componentList = model.getComponentList();
		try
		{
			// begin components
			if(partialModelOut!=null)
				partialModelOut.write(I3DObjectsIdentifiers.START_COMPONENT_CODE);
			completeModelOut.write(I3DObjectsIdentifiers.START_COMPONENT_CODE);
			this.currentByteCount += 1;
			
			// This sorts the model's own list in place, so header entries and component data both
			// follow compareTo order.
			Collections.sort(componentList);
			C3DHyperComponent hyperComponent = null; 
			C3DHyperModel hyperModel = null;
			CHyperGenerator hyperGenerator = new CHyperGenerator();
			hyperGenerator.setMaxComponentID(maxComponentID);
			for(CLHComponent component: componentList)
			{
				hyperComponent = hyperGenerator.generateHyperComponent(component, hyperModel);
				// The location is taken before the component is written, so it is the offset of
				// the component's first byte in the complete stream.
				CGeometryHeaderObject newObj=new CGeometryHeaderObject(hyperComponent.getComponentID(), this.currentByteCount,hyperComponent.getBoundingBox());
								
				this.header.add(newObj);
				if(partialModelOut!=null)
				{
					int nbBytes = writeComponent(partialModelOut, hyperComponent);
					if(nbBytes == 0)
						this.log.printLog("Model: "+model.getModelName()+" Component "+ hyperComponent.getComponentID()+ " skipped, no valid geometry", ILog.ERROR);
					// Component errors are collected and logged only when a partial stream is
					// given.
					ArrayList<String> errors = this.getErrors();
					if(!errors.isEmpty())
						for(String error: errors)
							this.log.printLog("Model: "+model.getModelName()+" Component "+ hyperComponent.getComponentID()+ " "+ error, ILog.ERROR);
				}
				// The component is written a second time, now to the complete stream. Only this
				// call's byte count advances the offset used for the next header entry.
				this.currentByteCount += this.writeComponent(completeModelOut, hyperComponent);
			}						
			// end components
			if(partialModelOut!=null)				
				partialModelOut.write(I3DObjectsIdentifiers.END_COMPONENT_CODE);				
			completeModelOut.write(I3DObjectsIdentifiers.END_COMPONENT_CODE);
			this.currentByteCount += 1;			
		}
		catch(Exception exc)
		{
			 CNativeFileException e = new CNativeFileException();
           	 e.setPreviousException(exc);
           	 e.setMessage(CI18n.getString("Unable to write \"COMPONENTS\" object on the ouput file."));
           	 throw e;
		}
		// The header pointer must be taken here, before writeHeader runs, because writeHeader
		// itself advances currentByteCount. The value is the offset of the header's opening 15
		// marker.
		long fileEnd = this.currentByteCount;			
		if(partialModelOut!=null)
			this.writeHeader(partialModelOut);
		this.writeHeader(completeModelOut);
			
		//Write the pointer to the header
		try
		{			
			if(partialModelOut!=null)
				partialModelOut.write(pbc.convertLongToByte(fileEnd));
			// The 8-byte header offset is written after the header, so it is the last thing in
			// each stream.
			completeModelOut.write(pbc.convertLongToByte(fileEnd));				
		}
		catch(Exception exc)
		{
			 CNativeFileException e = new CNativeFileException();
           	 e.setPreviousException(exc);
           	 e.setMessage(CI18n.getString("Unable to write \"HEADER PROPERTIES\" object on the ouput file."));
           	 throw e;
		}
	 }

   public void writeHyperModel(C3DHyperModel hyperModel, OutputStream partialModelOut, OutputStream completeModelOut ) throws CNativeFileException
   {
	  this.header.clear();
	  this.currentByteCount = 0;
	  // write small header
	  if(partialModelOut != null )
		  this.writeSmallHeader(partialModelOut);
	  this.currentByteCount += this.writeSmallHeader(completeModelOut);
	  
	  if(partialModelOut != null )		  
		  this.writeModelDetails(hyperModel.getModelName(), new float[]{hyperModel.getMaxDistance(), hyperModel.getMinDistance()}, hyperModel.getNumComponents(), hyperModel.getModelBBox(), hyperModel.getLayers(), partialModelOut);
	  this.currentByteCount +=this.writeModelDetails(hyperModel.getModelName(), new float[]{hyperModel.getMaxDistance(), hyperModel.getMinDistance()}, hyperModel.getNumComponents(), hyperModel.getModelBBox(), hyperModel.getLayers(),completeModelOut);

	  HashMap<Integer, C3DHyperComponent> componentList = hyperModel.getComponents();

	  // begin writing components
		try
		{
			if(partialModelOut!=null)
				partialModelOut.write(I3DObjectsIdentifiers.START_COMPONENT_CODE);
			completeModelOut.write(I3DObjectsIdentifiers.START_COMPONENT_CODE);
			this.currentByteCount += 1;
			// sorted components are then walked through
			ArrayList<C3DHyperComponent> sortedCompList = this.sortComponents(componentList);

			for(C3DHyperComponent comp : sortedCompList)
			{
				CGeometryHeaderObject newObj=new CGeometryHeaderObject(comp.getComponentID(), this.currentByteCount,comp.getBoundingBox());
				this.header.add(newObj);
				
				if(partialModelOut!=null)
				{
					int nbBytes = this.writeComponent(partialModelOut, comp);
					if(nbBytes == 0)
						this.log.printLog("Model: "+hyperModel.getModelName()+" Component "+ comp.getComponentID()+ " skipped, no valid geometry", ILog.ERROR);
					ArrayList<String> errors = this.getErrors();
					if(!errors.isEmpty())
						for(String error: errors)
							this.log.printLog("Model: "+hyperModel.getModelName()+" Component "+ comp.getComponentID()+ " "+ error, ILog.ERROR);
				}
				this.currentByteCount += this.writeComponent(completeModelOut, comp);
			}
			if(partialModelOut!=null)
				partialModelOut.write(I3DObjectsIdentifiers.END_COMPONENT_CODE);
			completeModelOut.write(I3DObjectsIdentifiers.END_COMPONENT_CODE);
			this.currentByteCount += 1;
		}
		catch(Exception exc)
		{
			 CNativeFileException e = new CNativeFileException();
          	 e.setPreviousException(exc);
          	 e.setMessage(CI18n.getString("Unable to write \"COMPONENTS\" object on the ouput file."));
          	 throw e;
		}
		long fileEnd = this.currentByteCount; // record the data location after writing all components and before creating the header
		
		if(partialModelOut!=null)
			this.writeHeader(partialModelOut);
		this.writeHeader(completeModelOut);
			
		//Write the pointer to the header
		try
		{			
			if(partialModelOut!=null)
				partialModelOut.write(pbc.convertLongToByte(fileEnd));
			completeModelOut.write(pbc.convertLongToByte(fileEnd));				
		}
		catch(Exception exc)
		{
			 CNativeFileException e = new CNativeFileException();
         	 e.setPreviousException(exc);
         	 e.setMessage(CI18n.getString("Unable to write \"HEADER PROPERTIES\" object on the ouput file."));
         	 throw e;
		}
   }

	/**
	 * The first 100 bytes of the c3d file are reserved for the basic information about the following object
	 * stored within the c3d file.
	 * 
	 * @param outputStream
	 */
	private int writeSmallHeader(OutputStream outputStream) throws CNativeFileException
	{		
		// begin small header 
		try
		{
			outputStream.write(I3DObjectsIdentifiers.VERSION_ID_CODE);
			
			//Write the version number
    		outputStream.write(pbc.convertIntToBytes(this.majorVersion));			
    		outputStream.write(pbc.convertIntToBytes(this.minorVersion));
    		
    		// end small header
    		outputStream.write(I3DObjectsIdentifiers.HEADER_LOCATION_CODE);
    		
    		// final padding
    		outputStream.write(pbc.pad(90));
		}
		catch(Exception exc)
		{
			 CNativeFileException e = new CNativeFileException();
            e.setPreviousException(exc);
            e.setMessage(CI18n.getString("Unable to write \"INITIAL HEADER\" object on the ouput file."));
            throw e;
		}
		
		// Any change to the small header layout must keep this total in step, because every later
		// offset builds on it.
		return 100;//1 begin + 4+4 version + 1 end + 90 padding

	}

	/**
	 * Writes the list of all the component objects stored in the file together with
	 * the location of these components.
	 * 
	 * @param outputStream
	 * @throws CNativeFileException
	 */
	private int writeHeader(OutputStream outputStream) throws CNativeFileException
	{
		try
		{
			// begin header
			outputStream.write(I3DObjectsIdentifiers.START_HEADER_CODE);
			// writeHeader updates currentByteCount itself and returns 0, so a caller that added
			// the return value would count nothing twice.
			this.currentByteCount += 1;
			Iterator<CGeometryHeaderObject> it = this.header.iterator();
	    
	        //Write the smaller header
			while(it.hasNext())
			{
				CGeometryHeaderObject next = it.next();
				
				outputStream.write(pbc.convertIntToBytes(next.getObjectID()));
				this.currentByteCount += 4;
				
				outputStream.write(pbc.convertLongToByte(next.getLocation()));
				this.currentByteCount += 8;
				
				// Each header entry is 4 bytes of ID, then 8 bytes of location, then whatever
				// writeBoundingBox reports.
				this.currentByteCount += this.writeBoundingBox(outputStream, next.getBoundingBox());				
				
			}
			
			//Write the end of header object
			outputStream.write(I3DObjectsIdentifiers.END_HEADER_CODE);
			this.currentByteCount += 1;
		
		}
		catch(Exception exc)
		{
			 CNativeFileException e = new CNativeFileException();
          e.setPreviousException(exc);
          e.setMessage(CI18n.getString("Unable to write \"HEADER\" object on the ouput file."));
          throw e;
		}
		
		
		return 0;
	}
	/**
	 * Captures general information about the model like name,min max distance and 
	 * number of components
	 */
	private int writeModelDetails( String name, float[] minMaxDistance, int numComponents, CBoundingBox modelBBox, ArrayList<String> layers, OutputStream outputStream) throws CNativeFileException
	{
		int numBytes=0;
		try
		{			
			//Begin model details
			outputStream.write(I3DObjectsIdentifiers.MODEL_DETAILS_CODE);
			
			//Write model name
			outputStream.write(pbc.convertIntToBytes(name.length()));
			outputStream.write(pbc.convertStringToBytes(name));
			// 1 begin + 4 length + 2 bytes per character
			numBytes = 5 + name.length() * 2;
			
			//Write min max distance
			outputStream.write(pbc.convertFloatToBytes(minMaxDistance[0]));
			outputStream.write(pbc.convertFloatToBytes(minMaxDistance[1]));
			
			outputStream.write(pbc.convertIntToBytes(numComponents));
			
			//Bounding box
			numBytes+=4 + 4 + 4 + this.writeBoundingBox(outputStream,modelBBox );			

			numBytes+=this.writeLayers(outputStream, layers);
		}
		catch (Exception exc)
		{
			CNativeFileException e = new CNativeFileException();
          e.setPreviousException(exc);
          e.setMessage(CI18n.getString("Unable to write \"MODEL DETAILS\" object on the ouput file."));
          throw e;
		}
		
		return numBytes;
	}
	/**
	 * Collects the components of the map into a list sorted by their natural order.
	 * 
	 * @param map
	 */
	 public ArrayList<C3DHyperComponent> sortComponents(HashMap<Integer, C3DHyperComponent> map)
	 {
			// An empty map yields an empty list.
			ArrayList<C3DHyperComponent> tmp=new ArrayList<C3DHyperComponent>();
			Iterator<C3DHyperComponent> it=map.values().iterator();
			while(it.hasNext())
				tmp.add(it.next());
			
			Collections.sort(tmp);
		   return tmp;
	 }

	 public void sort(ArrayList<C3DHyperComponent> model)
	 {
		 // An empty list gives right = -1, which the left >= right check returns on at once.
		 this.quickSort(model, 0, model.size()-1);
	 }
	 private void correctSmallHeader(OutputStream outputStream, long headerByteOffset)
	 {
		 // don't do anything.
	 }
	 private void quickSort(ArrayList<C3DHyperComponent> model, int left, int right)
	 {
		 if(left >= right)
			 return;
		 else if(left == right - 1)
		 {
			 // With exactly two elements, one compare and a possible swap finishes the range
			 // without partitioning.
			 if(model.get(left).compareTo(model.get(right))>0)
			 {
				 C3DHyperComponent temp = model.get(left);
				 model.set(left, model.get(right));
				 model.set(right, temp);
			 }
			 return;
		 }
		 else
		 {
			 // move the middle element to the end and use it as pivot
			 int pivot = (left+right)/2;
			 C3DHyperComponent pivotComp = model.get(pivot);
			 model.set(pivot, model.get(right));
			 model.set(right, pivotComp);

			 int startInd = left;
			 int endInd = right;
			 // The inner loops stop on the startInd < endInd guard, so the indices never cross.
			 // When the loop ends, startInd equals endInd.
			 while(startInd < endInd)
			 {
				 // everything to the left is less than pivotComp
				 while(model.get(startInd).compareTo(pivotComp)<=0 && startInd < endInd)
					 startInd ++;
				 // everything to the right is greater than pivot
				 while(model.get(endInd).compareTo(pivotComp)>=0 && startInd < endInd)
					 endInd --;
				 if(startInd < endInd)
				 {
					 C3DHyperComponent temp = model.get(startInd);
					 model.set(startInd, model.get(endInd));
					 model.set(endInd, temp);
				 }
			 }
			 // The pivot moves into the slot where the scans met, and the element that was there
			 // takes the pivot's old place at right.
			 model.set(right, model.get(endInd));
			 model.set(endInd, pivotComp);

			 // sort the array on the left and right

			 quickSort(model, left, startInd - 1);
			 quickSort(model, startInd + 1, right);
		 }
	 }
}
