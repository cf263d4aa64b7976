/*
 * Loads message properties for a locale through the session's resource manager into one static
 * table shared by all instances, then answers lookups and MessageFormat substitutions from that
 * table. Constructing an instance sets the shared locale and merges that locale's bundle file into
 * the table. addPropertiesFile can merge further streams at any time. When a key has no entry,
 * lookups fall back to the key text itself.
 */
package selveria.c3d.core.i18n;

import selveria.c3d.core.session.CSessionManager;

import com.selveria.c3d.core.resource.IResourceManager;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.LocaleUtils;

/**
 * The CI18n is a helper class for I18n.
 */
public class CI18n
{
    /**
     * This is the merged table of every loaded file; a key loaded later replaces the earlier value
     * for the same key.
     */
    private static Properties bundle = new Properties();
    /**
     * The default locale until a constructor call sets it; the most recently constructed instance
     * decides the locale for every static call.
     */
    private static Locale locale = Locale.getDefault();
    
    public CI18n(String sLocale, CSessionManager sessionManager)
    {
        IResourceManager resourceManager;
        String basePath;
        File baseDirectory;
        
        resourceManager = sessionManager.getObjectNoError(IResourceManager.class);
        
        basePath = System.getProperty("user.dir");
        if (basePath != null && basePath.endsWith(File.separator) == false)
            basePath += File.separator;
            
        baseDirectory = new File(basePath);
        // toLocale runs outside the try block, so a locale string that LocaleUtils rejects makes
        // the constructor throw before any file is read.
        locale = LocaleUtils.toLocale(sLocale);
        // For sLocale "sk" the path becomes "resources//i18n//MessagesBundle_sk.properties".
        String fileName = "resources//i18n//MessagesBundle_" + sLocale + ".properties";
        // Any exception here is printed and swallowed, so the instance is still built and the
        // table simply lacks this locale's entries.
        try
        {
            try (InputStream inputStream = resourceManager.getInputStream(fileName))
            {
                addPropertiesFile(inputStream);
            }
        } 
        catch (Exception ee)
        {
            ee.printStackTrace();
            System.err.println( ee );
        }

    }
    /**
     * Each Date argument is replaced in place with its SHORT date text for the shared locale, so
     * the caller's array is changed. Null and non-Date values pass through unchanged.
     */
    private static Object[] localizeParams(Object[] params)
    {
        for (int i=0; i < params.length; i++)
        {
            if (params[i] instanceof Date)
            {
                params[i] = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(params[i]);
            }
        }
        
        return params;
    }  
    /*
	 * Returns localized string, or the key itself when it is missing
	 */
    public static synchronized String getString(String msg)
    {
        if (msg == null)
            return null;
        
        String str = msg;

        try
        {
            String property = bundle.getProperty(msg);
            // The throw only skips the assignment; the empty catch leaves str holding the key.
            if (property == null)
                throw new Exception("Missing " + msg);
            str = property;
        } 
        catch (Exception ee)
        {
        }
        return str;
    }

    /*
	 * Returns localized string
	 */
    
    public static synchronized String getString(String key, Object... params)
    {
        if (key == null)
            return null;

        Object[] localizedParams;
        String template;
        
        // Dates are converted before formatting, so they appear as SHORT locale text rather than
        // in MessageFormat's own date form.
        localizedParams = localizeParams(params);

        try
        {
            // With no entry, format receives a null pattern and throws, which sends control to the
            // catch below.
            template = MessageFormat.format(bundle.getProperty(key), localizedParams);  //return msg string in the right language
            if (template == null)
                throw new Exception("Missing " + key);
        } 
        catch (Exception ee)
        {
            // missing or malformed entry: format the key itself
            template = MessageFormat.format(key, localizedParams);
        }
        //return parametrized string 
        return template;
    }
    
    /**
     * Loading into a scratch table first means a read that fails partway leaves the shared table
     * untouched.
     */
    public synchronized static void addPropertiesFile(InputStream is)
    {
    	Properties tempBundle = new Properties();
    	
        try 
        {
            tempBundle.load(is);
            bundle.putAll(tempBundle);
        } 
        catch (Exception ee)
        {
            ee.printStackTrace();
            System.err.println( ee );
        }
    }
    
	/**
	 * No instance is constructed here, so the table is empty and every call falls back to the key.
	 * The parameterised calls therefore format the key text itself.
	 */
	public static void main(String args[])
	{
		System.out.println(CI18n.getString("File"));
		System.out.println(CI18n.getString("File"));
		System.out.println(CI18n.getString(null));
		System.out.println(CI18n.getString("Testing if params {0} and {1} are ok at {2}!", "First Param", "Second Param", new Date()));
        System.out.println(CI18n.getString("Error Testing if params {0} and {1} are ok at {2}!", "First Param", "Second Param", new Date()));
        
        //test null Date handling 
        System.out.println(CI18n.getString("Testing if params {0} and {1} are ok at {2}!", "First Param", "Second Param", null));
	}

}
