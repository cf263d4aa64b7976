/*
 * String codes that identify cloud error conditions. They are grouped as user, company and
 * organizational unit, project and file, content, and general request or system errors. The values
 * are dotted keys, mostly lowercase. Fields declared in an interface are implicitly public static
 * final, so the ones written without final are constants as well.
 */
package selveria.c3d.cloud.common.exception;

public interface ICloudExceptionCodes
{

	/**
	 * Codes for user accounts: existence, password resets and password checks.
	 */
	public static String USER_ALREADY_EXISTS = "existing.user";
	public static String USER_NOT_EXIST = "user.not.exist";
	public static String ROLE_NOT_EXIST = "role.not.exist";
	public static String USER_RESET_PASS_ALREADY_REQUESTED = "user.reset.pass.already.requested";
	public static String USER_WRONG_PASSWORD = "wrong.password";

	/**
	 * Codes for companies, organizational units and user membership in them.
	 */
	public static String COMPANY_ID_INVALID = "company.id.invalid";
	public static String COMPANY_ID_NOT_EXIST = "company.id.not.exist";
	public static String ORG_UNIT_ID_NOT_EXIST = "org.unit.id.not.exist";
	public static String ORG_UNIT_NOT_IN_COMPANY = "org.unit.not.in.company";
	public static String NOT_COMPANY_USER = "not.company.user";
	public static String USER_ALREADY_IS_IN_ORG_UNIT = "user.already.is.in.orgUnit";
	public static String USER_NOT_IN_COMPANY = "user.not.in.company";
	public static String USER_NOT_IN_ORG_UNIT = "user.not.in.orgUnit";

	/**
	 * Codes for projects, their subdirectories, transactions and files, including archived state
	 * and file names missing a name or type part.
	 */
	public static String PROJ_NOT_EXIST = "project.not.exist";
	public static String PROJ_SUBDIR_NOT_EXIST = "project.subdir.not.exist";
	public static String PROJ_TRANSACTION_NOT_EXIST = "project.transaction.not.exist";
	public static String PROJ_TRANSACTION_ARCHIVED = "project.transaction.archived";
	public static String PROJ_FILE_NOT_ARCHIVED = "project.file.not.archived";
	public static String PROJ_FILE_NOT_EXIST = "project.file.not.exist";
	public static String PROJ_FILE_ARCHIVED = "project.file.archived";
	public static String PROJ_ALREADY_EXIST = "project.already.exist";
	public static String PROJ_FILE_ALREADY_SHARED = "project.file.already.share";
	public static String PROJ_FILE_NAME_MISSING_TYPE = "project.fileName.missing.type";
	public static String PROJ_FILE_NAME_MISSING_NAME = "project.fileName.missing.name";
	
	/**
	 * Raised when the requested version of a shared file cannot be found.
	 */
	public static String SHARED_FILE_VERSION_NOT_EXIST = "shared.file.version.not.exist";

	public static String USER_NOT_PROJ_OWNER = "user.not.project.owner";

	/**
	 * Codes for content at a path, and for an invalid refresh token.
	 */
	public static String CONTENT_NOT_EXIST = "content.on.path.missing";
	public static String CONTENT_ALREADY_EXIST = "content.on.path.already.exists";
	public static String CONTENT_ARCHIVED = "content.archived";
	public static String REFRESH_TOKEN_INVALID = "refresh.token.invalid";
	
	/**
	 * Codes for general validation, authentication and connection failures.
	 */
	public static String INSUFFICIENT_PRIVILEGES = "insufficient.privileges";
	public static String INVALID_EMAIL_ADDRESS = "invalid.email.address";
	public static String MISSING_MANDATORY_VALUE = "missing.mandatory.value";
	public static String MISSING_REQUEST_PARAMETER = "missing.request.parameter";
	public static String PASSWORDS_DIDNT_MATCH = "passwords.didnt.match";
	public static String SYSTEM_ERROR = "system.error";
	/**
	 * Raised for a search offset below 0; the next code covers a limit below 0.
	 */
	public static String OFFSET_NEGATIVE = "search.offset.lower.than.0";
	public static String LIMIT_NEGATIVE = "search.limit.lower.than.0";
	public static String USER_UNAUTHORIZED = "unauthorized";
	public static String INCORRECT_USERNAME_OR_PASS = "incorrect.username.or.password";
	public static String HOST_UNREACHABLE = "host.unreachable"; 
	public static String PROXY_AUTH_REQUIRED = "proxy.auth.required";
	/**
	 * Code returned whenever a principal does not exist
	 */
	public final static String PRINCIPAL_NOT_EXIST = "principal.not.exist";
	/**
	 * This value keeps the mixed-case key "invalid.revisionNO".
	 */
	public static String INVALID_REVISION_NO = "invalid.revisionNO";
	public static String DELETE_NON_EMPTY_FOLDER = "delete.nonempty.folder";
}
