/*
 * Integer codes for box faces, where LEFT is 6 and RIGHT is 5; CVolumeGroup pairs TOP/LOW,
 * FRONT/BACK and LEFT/RIGHT as opposites.
 */
package selveria.c3d.graphics.core.volume;

/**
 * Face index of a cube
 *
 */
public interface IVolumeFace {

    public static final int SIDES = 0;
    public static final int TOP = 1;
    public static final int LOW = 2;
    public static final int FRONT = 3;
    public static final int BACK = 4;
    public static final int LEFT = 6;
    public static final int RIGHT = 5;
}
