/*
 * Holds one job card's details: task id, site engineer, crew, activity and operation ids, days,
 * label, field properties, and pictures with their names. Callers build it with one of three
 * constructors and fill or read the rest through setters and getters; none of the constructors
 * sets the label. Media lists and the new-media flag are kept separately from the text fields and
 * are changed only through their own setters.
 */
package selveria.c3d.android.data.jobcards;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class CJobCard
{
	private String taskId;
	private String siteEngineer;
	private String crew;
	private String activityId;
	private String operationId;
	private String days;
	private String label;
	/**
	 * Starts as an empty list, so cards made with the first two constructors return a non-null
	 * list; the third constructor and setProperties store whatever list is passed, null included.
	 */
	private ArrayList<CJobCardFieldProperties> properties = new ArrayList<CJobCardFieldProperties>();
    /**
     * media and mediaNames stay null until set, so getMedia and getMediaNames return null on a
     * fresh card; the two lists are set independently, and nothing here keeps their sizes matched.
     */
    private ArrayList<Bitmap> media = null;
    private ArrayList<String> mediaNames = null;
    /**
     * False on every new card; only setHasNewMedia changes it.
     */
    private boolean newMedia = false;

    public static String MEDIA_TYPE_PICTURE = "jpg";
	
	public CJobCard(String taskId)
	{
		this.taskId = taskId;
	}
	
	public CJobCard (String taskId, String siteEngineer, String crew, String activity,
			String operation,  String days)
	{
		this.taskId = taskId;
		this.siteEngineer = siteEngineer;
		this.crew = crew;
		this.activityId = activity;
		this.operationId = operation;
		this.days = days;
	}
	
	public CJobCard (String taskId, String siteEngineer, String crew, String activity,
			String operation,  String days, ArrayList<CJobCardFieldProperties> properties)
	{
		this.taskId = taskId;
		this.siteEngineer = siteEngineer;
		this.crew = crew;
		this.activityId = activity;
		this.operationId = operation;
		this.days = days;
		// Keeps the caller's list itself, so later changes the caller makes to that list show up
		// in this card.
		this.properties = properties;
	}
	
	public String getTaskId()
	{
		return taskId;
	}

	public String getSiteEngineer()
	{
		return siteEngineer;
	}
	
	public String getCrew()
	{
		return crew;
	}
	
	public String getActivityId()
	{
		return activityId;
	}
	
	public String getOperationId()
	{
		return operationId;
	}

	public String getDays()
	{
		return days;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	/**
	 * Returns the stored list, not a copy, so adding to it changes this card's properties.
	 */
	public ArrayList<CJobCardFieldProperties> getProperties()
	{
		return properties;
	}
	
	public void setTaskId (String taskId)
	{
		this.taskId = taskId;
	}
	
	public void setSiteEngineer (String siteEngineer)
	{
		this.siteEngineer = siteEngineer;
	}
	
	public void setCrew (String crew)
	{
		this.crew = crew;
	}
	
	public void setOperationId (String operation)
	{
		this.operationId = operation;
	}
	
	public void setActivityId (String activity)
	{
		this.activityId = activity;
	}
	
	public void setDays (String days)
	{
		this.days = days;
	}
	
	public void setLabel (String label)
	{
		this.label = label;
	}
	
	public void setProperties (ArrayList<CJobCardFieldProperties> properties)
	{
		this.properties = properties;
	}

    public ArrayList<Bitmap> getMedia()
    {
        return media;
    }

    public void setMedia(ArrayList<Bitmap> pictures)
    {
        this.media = pictures;
    }

    public ArrayList<String> getMediaNames()
    {
        return mediaNames;
    }

    public void setMediaNames(ArrayList<String> pictureNames)
    {
        this.mediaNames = pictureNames;
    }

    public boolean hasNewMedia()
    {
        return newMedia;
    }

    public void setHasNewMedia(boolean newPicture)
    {
        this.newMedia = newPicture;
    }
}
