/*
 * Event passed to volumetric class manager listeners. It carries a change kind (added, changed or
 * removed), the affected class, and a reset flag that can still be set after construction.
 */
package com.selveria.c3d.core.volumetricclass;

public class CVolumetricClassManagerEvent
{

        public final static int VOLUMETRIC_CLASS_ADDED = 0;

	public final static int VOLUMETRIC_CLASS_CHANGED = 1;

	public final static int VOLUMETRIC_CLASS_REMOVED = 2;

	/**
	 * Holds one of the three constants above, though the constructor accepts any int.
	 */
	private int type;

	private CVolumetricClass vclass;

     	/*
	 * Set to true when the event is part of a reset of the structure
	 */
        private boolean isReset = false;


	public CVolumetricClassManagerEvent(int type, CVolumetricClass uclass)
	{
		this.type = type;
		this.vclass = uclass;
	}


	public int getType()
	{
		return type;
	}


	public CVolumetricClass getVolumetricClass()
	{
		return vclass;
	}

        /**
         * The reset flag defaults to false and is the only field that changes after construction.
         */
        public void setReset(boolean reset)
        {
           isReset = reset;
        }

        public boolean isReset()
        {
           return isReset;
        }


}
