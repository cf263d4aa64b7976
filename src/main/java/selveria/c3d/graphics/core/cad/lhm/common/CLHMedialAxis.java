/*
 * Collects the axis segments of one solid under a medial ID, with both IDs at -1 for the
 * no-argument constructor. The list is exposed live through getMyAxis and can be replaced outright
 * with setMyAxis.
 */
package selveria.c3d.graphics.core.cad.lhm.common;

import java.util.ArrayList;

public class CLHMedialAxis
{
    private int medial_id;
    private int solid_id;

    private ArrayList<CLHAxis> myAxis;

    //CONSTRUCTOR
    public CLHMedialAxis()
    {
        medial_id = -1;
        solid_id = -1;
        myAxis = new ArrayList<CLHAxis>();
    }

    public CLHMedialAxis(int medial_id, int solid_id)
    {
        this.medial_id = medial_id;
        this.solid_id = solid_id;
        myAxis = new ArrayList<CLHAxis>();
    }
    
    //GETTERS
    public int getMedialID() {
        return medial_id;
    }

    public int getSolidID() {
        return solid_id;
    }

    //SETTERS
    public void setMedialID(int medial_id)
    {
        this.medial_id = medial_id;
    }

    public void setSolidID(int solid_id)
    {
        this.solid_id = solid_id;
    }

    //ADD/REMOVE
    public void addAxis(CLHAxis axis)
    {
        myAxis.add(axis);
    }

    /**
     * CLHAxis does not override equals, so this removes the first entry that is the very same
     * object.
     */
    public void removeAxis(CLHAxis axis)
    {
        myAxis.remove(axis);    
    }

    public ArrayList<CLHAxis> getMyAxis() {
        return myAxis;
    }

    public void setMyAxis(ArrayList<CLHAxis> myAxis) {
        this.myAxis = myAxis;
    }
}
