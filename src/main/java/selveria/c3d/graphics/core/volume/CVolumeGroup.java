package selveria.c3d.graphics.core.volume;

import com.selveria.c3d.core.geometry.CVolume;

import java.util.ArrayList;

/**
 * A volume group contains a group of volumes
 *
 */
public class CVolumeGroup {

    private ArrayList<CVolume> volumes;
    private int primaryDirection;
    private String groupName;

    /**
     * Constructor
     */
    public CVolumeGroup(String groupName) {
        volumes = new ArrayList<CVolume>();
        // -1 means no primary direction and matches no face constant.
        primaryDirection = -1;
        this.groupName = "";
        this.groupName = groupName;
    }

    /**
     * add a volume to the group
     *
     * @param v
     */
    public void addVolume(CVolume v) {
        this.volumes.add(v);
    }

    /**
     * Get group name
     *
     * @return
     */
    public String getGroupName() {
        return this.groupName;
    }

    /**
     * Set group name
     *
     * @param groupName
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Get all volumes
     *
     * @return
     */
    public ArrayList<CVolume> getVolumes() {
        return volumes;
    }

    /**
     * Set all volumes
     *
     * @param v
     */
    public void setVolumes(ArrayList<CVolume> v) {
        volumes = v;
    }

    /**
     * check if the volume v is a part of the group
     *
     * @param v
     * @return
     */
    public boolean contains(CVolume v) {
        // Matches by name, not identity. Null members are skipped, but v itself must be non-null.
        for (CVolume vo : volumes) {
            if (vo != null) {
                if (vo.getName().equals(v.getName())) {
                    return true;
                }
            }//end if
        }//next v
        return false;
    }

    /**
     * This updates all the volumes in a group when a volume is resized or
     * moved.
     *
     * @param v
     * @param delta1
     * @param delta2
     */
    public void updateVolumes(CVolume v, float[] delta1, float[] delta2) {
        // Only C3DVolume members move. point1 shifts by delta1 and point2 by delta2, e.g. point1
        // (1,2,3) with delta1 (0,0,5) becomes (1,2,8). Both deltas need three entries.
        for (CVolume vi : volumes) {
            if (vi instanceof C3DVolume) {

                C3DVolume v2 = (C3DVolume) vi;
                float[] newPoint1 = new float[3];
                float[] newPoint2 = new float[3];

                newPoint1[0] = v2.getPoint1()[0] + delta1[0];
                newPoint1[1] = v2.getPoint1()[1] + delta1[1];
                newPoint1[2] = v2.getPoint1()[2] + delta1[2];

                newPoint2[0] = v2.getPoint2()[0] + delta2[0];
                newPoint2[1] = v2.getPoint2()[1] + delta2[1];
                newPoint2[2] = v2.getPoint2()[2] + delta2[2];

                v2.setPoint1(newPoint1);
                v2.setPoint2(newPoint2);
            }//end if
        }//next v2
    }

    /**
     * This updates all faces of every volume in the group
     *
     * @param newPoint
     */
    public void updateVolumesAllFaces(float[] newPoint) {
        for (CVolume v : volumes) {
            v.updateAllFaces(newPoint);
        }//next v
    }

    /**
     * Moves the face on the involved volume, then moves the facing face of its neighbour to the
     * same point. E.g. with primary TOP, moving TOP of position 2 moves LOW of position 3, and
     * moving LOW moves TOP of position 1.
     */
    public void updateVolumesSelectedFaces(CVolume involved, int face, float[] newPoint) {
        involved.updateSelectedFace(face, newPoint);
        int correspondingFace = this.getOppositeFace(face);
        if (this.primaryDirection == face) {

            CVolume second = this.getNextVolume(involved);
            if (second == null) {
                // No neighbour, so only the involved volume changes.
                return;
            }

            second.updateSelectedFace(correspondingFace, newPoint);
        } else if (this.primaryDirection == correspondingFace) {
            CVolume nextToLast = this.getPreviousVolume(involved);
            if (nextToLast == null) {
                return;
            }
            nextToLast.updateSelectedFace(correspondingFace, newPoint);
        }
    }

    public CVolume getNextVolume(CVolume v) {
        for (CVolume v2 : this.volumes) {
            // Neighbours are found by group position, not list order, and the first match wins.
            if (v2.getGroupPosition() == v.getGroupPosition() + 1) {
                return v2;
            }
        }
        return null;
    }

    public CVolume getPreviousVolume(CVolume v) {
        for (CVolume v2 : this.volumes) {
            if (v2.getGroupPosition() == v.getGroupPosition() - 1) {
                return v2;
            }
        }
        return null;
    }

    public int getPrimaryDirection() {
        return primaryDirection;
    }

    public void setPrimaryDirection(int primaryDirection) {
        this.primaryDirection = primaryDirection;
    }

    public void rotateGroup(int isShiftDown, int isCtrlDown, int isAltDown,
            int isMetaDown, float x, float y) {
        for (CVolume v : this.volumes) {
            // Only C3DVolume members rotate. Other members stay as they are.
            if (v instanceof C3DVolume) {
                ((C3DVolume) v).rotate(isShiftDown, isCtrlDown, isAltDown,
                        isMetaDown, x, y);
            }//end if
        }//loop
    }

    /**
     * Maps each face to its opposite. SIDES and unknown values give -1.
     */
    private int getOppositeFace(int face) {
        if (face == IVolumeFace.TOP) {
            return IVolumeFace.LOW;
        }//end if
        if (face == IVolumeFace.LOW) {
            return IVolumeFace.TOP;
        }
        if (face == IVolumeFace.FRONT) {
            return IVolumeFace.BACK;
        }
        if (face == IVolumeFace.BACK) {
            return IVolumeFace.FRONT;
        }
        if (face == IVolumeFace.LEFT) {
            return IVolumeFace.RIGHT;
        }
        if (face == IVolumeFace.RIGHT) {
            return IVolumeFace.LEFT;
        }
        return -1;
    }

}
