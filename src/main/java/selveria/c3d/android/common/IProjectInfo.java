/*
 * Constants that name project info entries. Most come in pairs: a pi_ name identifies a value, and
 * the matching _PROP name is the dotted property key for the same value. The role and mode labels
 * at the top stand apart from these pairs.
 */
package selveria.c3d.android.common;

/**
 * Interface contains constants related to Project Info tables and files
 * 
 *
 */
public interface IProjectInfo {
    
    
    /**
     * Project info's table name
     */
    String MOBILE_PI = "project.info";
    
    
    /**
     * Role and mode labels; some contain spaces, so comparisons must use the exact text, spaces
     * included.
     */
    String EDITOR = "EDITOR";
    String VIEW_ONLY = "VIEW ONLY";
    String COMBINE2D = "COMBINE2D";
    String READ_ONLY = "READ ONLY";
    /*** List of constants for Project Info Table ***/
        /* File Info Table            */
    String PI_FILE_ID = "pi_file_id";
    String PI_FILE_ID_PROP = "file.id";
    
    String PI_FILE_VERSION = "pi_file_version";
    String PI_FILE_VERSION_PROP = "file.version";
    
    String PI_FILE_DESCRIPTION = "pi_file_description";
    String PI_FILE_DESCRIPTION_PROP = "file.description";
    
    String PI_FILE_NAME = "pi_file_name";
    String PI_FILE_NAME_PROP = "file.name";
    
    String PI_FILE_DATE = "pi_file_date";
    String PI_FILE_DATE_PROP = "file.date";
    
    String PI_FILE_TIMESTAMP = "pi_file_timestamp";
    String PI_FILE_TIMESTAMP_PROP = "file.timestamp";
    
    String PI_APPLICATION_NAME = "pi_application_name";
    String PI_APPLICATION_PROP = "file.application";


    /***  LUCAS User Table    ***/
    String PI_LUCAS_USER_ID = "pi_lucas_user_id";
    /**
     * Unlike the file, project and author entries, these two user entries have no dotted property
     * counterpart.
     */
    String PI_LUCAS_USER_EMAIL = "pi_lucas_user_email";
     
        /* Project Table        */
    String PI_PROJECT_ID = "pi_project_id";
    String PI_PROJECT_ID_PROP = "project.id";
    
    String PI_PROJECT_NAME = "pi_project_name";
    String PI_PROJECT_NAME_PROP = "project.name";
    
        /* User Table           */
    
    String PI_AUTHOR_ID = "pi_author_id";
    String PI_AUTHOR_ID_PROP= "author.id";

    String PI_AUTHOR_NAME = "pi_author_name";
    String PI_AUTHOR_NAME_PROP= "author.name";
    
    String PI_USERNAME="pi_username";
    String PI_USERNAME_PROP= "user.name";
    
    /**
     * This entry has no _PROP partner, unlike PI_USER_ROLE below it.
     */
    String PI_CURRENT_USER_ROLE = "pi_current_user_role";
    
        /* User_Project Table   */
    String PI_USER_ROLE = "pi_user_role";
    String PI_USER_ROLE_PROP = "user.role";
        /* Mobile_File Table   */
    String PI_MOBILE_FILE_NAME = "pi_mobile_file_name";
    String PI_MOBILE_FILE_NAME_PROP = "mobilefile.name";
    
         /* Edit2d Table   */
    String PI_COMBINE_2D = "combine.shape2d";
 

}
