/*
 * Contract for adding, removing and clearing distance markers, switching their rendering on or
 * off, and notifying measure-distance listeners; it also declares the ID constant
 * "DISTANCE_MANAGER".
 */
package selveria.c3d.graphics.annotation.measuredistance;

import com.selveria.c3d.graphics.annotation.measuredistance.IMeasureDistanceHandler;

public interface I3DDistancePointsManager
{
  public static final String ID = "DISTANCE_MANAGER";
  
  public void enable();
  
  public void disable();
  
  public void addMarker(float[]marker) throws Exception;
 
  public void removeLastMarker() throws Exception;
  
  public void removeAllMarkers(); 
  
  public void registerMeasureDistanceHandler(IMeasureDistanceHandler  handler);
  
  public void unregisterMeasureDistanceHandler(IMeasureDistanceHandler  handler);
}
