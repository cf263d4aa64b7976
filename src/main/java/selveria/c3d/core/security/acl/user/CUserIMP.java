/*
 * User record whose setters pass each value through CUserValidator before storing it. The
 * convenience constructors fill missing fields from the DEFAULT_ constants and delegate to the
 * twelve-argument constructor, whose validate flag chooses between the checking setters and direct
 * field assignment. Identity is the ID compared without regard to letter case, and both equals and
 * hashCode follow that rule.
 */
package selveria.c3d.core.security.acl.user;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.acl.exception.CSecurityException;

import com.selveria.c3d.core.security.acl.user.CUser;
import com.selveria.c3d.core.security.acl.user.CUserValidator;
import com.selveria.c3d.core.security.acl.user.IRoles;

public class CUserIMP extends CUser {
	private static final transient String DEFAULT_DOMAIN = "";
	private static final transient String DEFAULT_EMAIL = "email@email.com";
	private static final transient String DEFAULT_INITIAL = "X";
	/**
	 * Localized defaults are resolved once, when the class is loaded, so a later change of locale
	 * does not alter them.
	 */
	private static final transient String DEFAULT_FIRST_NAME = CI18n.getString("First Name");
	private static final transient String DEFAULT_LAST_NAME = CI18n.getString("Last Name");
	private static final transient String DEFAULT_BADGE = CI18n.getString("Badge");
	private static final transient String DEFAULT_PASSWORD = CI18n.getString("Password");
	private static final transient String DEFAULT_PREFIX = CI18n.getString("Mr.");
	private static final transient int DEFAULT_ROLE = IRoles.Role.MEMBER.id();

	private String ID;
	private String login;
	private String firstName;
	private String lastName;
	private String password;
	private String badge;
	private String email;
	private String prefix;
	private String middleInitial;
	private String domain;
	private int role;
	
	/**
	 * Uses every default and validates, so construction fails if the login or any default is
	 * rejected by CUserValidator.
	 */
	public CUserIMP(String ID, String login) throws CSecurityException{
		this(ID, login, DEFAULT_FIRST_NAME, DEFAULT_LAST_NAME, DEFAULT_PASSWORD, DEFAULT_BADGE, DEFAULT_EMAIL, DEFAULT_PREFIX, DEFAULT_INITIAL, DEFAULT_DOMAIN, DEFAULT_ROLE, true);
	}
	
	public CUserIMP(String ID, String login, String firstName, String lastName, String password,int role) throws CSecurityException{
		this(ID, login, firstName, lastName, password, DEFAULT_BADGE, DEFAULT_EMAIL, DEFAULT_PREFIX, DEFAULT_INITIAL, DEFAULT_DOMAIN, role, true);
	}
		
	 /**
	  * Argument order differs from the other constructors: prefix, first name, initial, last name,
	  * domain, login, email. Validation runs, and password, badge and role take their defaults.
	  */
	 public CUserIMP(String ID, String PREFIX, String FIRSTNAME, String INITIAL, String LASTNAME, String DOMAIN, String LOGINNAME, String EMAIL) throws CSecurityException {
		this(ID, LOGINNAME, FIRSTNAME, LASTNAME, DEFAULT_PASSWORD, DEFAULT_BADGE, EMAIL, PREFIX, INITIAL, DOMAIN, DEFAULT_ROLE);
	}
	
	public CUserIMP(String ID, String login, String firstName, String lastName, String password, String badge, String email,  String prefix, String middleInitial, String domain, int role) throws CSecurityException{
		this(ID, login, firstName, lastName, password, badge, email, prefix, middleInitial, domain, role, true);
	}

	/**
	 * The only constructor that skips validation. Its argument order is first name, last name,
	 * initial, login, domain, email, and a null initial is stored as null instead of being
	 * replaced.
	 */
	public CUserIMP(String ID, String firstName, String lastName, String middleInitial, String login, String domain, String email) throws CSecurityException {
		this(ID, login, firstName, lastName, DEFAULT_PASSWORD, DEFAULT_BADGE, email, DEFAULT_PREFIX, middleInitial, domain, DEFAULT_ROLE, false );
	}
	
	/**
	 * With validate true, fields are set through the setters in a fixed order, so the first
	 * rejected value throws and no object is returned. The ID and role are stored without any
	 * check in both branches.
	 */
	public CUserIMP(String ID, String login, String firstName, String lastName, String password, String badge,String email, String prefix, String middleInitial, String domain,int role, boolean validate) throws CSecurityException {
		super();
		if(validate) {
			this.ID = ID;
			setLogin(login);
			setFirstName(firstName);
			setLastName(lastName);
			setPassword(password);
			setBadge(badge);
			setEmail(email);
			setPrefix(prefix);
			setMiddleInitial(middleInitial);
			setDomain(domain);	
			setRole(role);
		} else { 
			this.ID = ID;
			this.login = login;
			this.firstName = firstName;
			this.lastName = lastName;
			this.password = password;
			this.badge = badge;
			this.email = email;
			this.prefix = prefix;
			this.middleInitial = middleInitial;
			this.domain = domain;
			this.role = role;
		}
	}

	@Override
	public String getID() {
		return ID;
	}
	
	public String getLogin() {
		return login;
	}

	/**
	 * Each setter validates before assigning, so a rejected value leaves the previous field value
	 * in place.
	 */
	public void setLogin(String login) throws CSecurityException {
		CUserValidator.validateLogin(login);
		this.login = login;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) throws CSecurityException {
		CUserValidator.validateFirstName(firstName);
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) throws CSecurityException {
		CUserValidator.validateLastName(lastName);
		this.lastName = lastName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) throws CSecurityException {
		CUserValidator.validatePassword(password);
		this.password = password;
	}
	
	public String getBadge() {
		return badge;
	}
	
	public void setBadge(String badge) throws CSecurityException {
		CUserValidator.validateBadge(badge);
		this.badge = badge;
	}
		
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) throws CSecurityException {
		CUserValidator.validateEmail(email);
		this.email = email;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) throws CSecurityException {
		CUserValidator.validatePrefix(prefix);
		this.prefix = prefix;
	}
	
	public String getMiddleInitial() {
		return middleInitial;
	}
	
	public void setMiddleInitial(String middleInitial) throws CSecurityException {
		// Null or blank initials, e.g. "  ", are replaced with DEFAULT_INITIAL before validation,
		// so they never reach the validator.
		if((middleInitial == null) || (middleInitial.trim().equalsIgnoreCase(""))){
			middleInitial = DEFAULT_INITIAL;
		}
		CUserValidator.validateMiddleInitial(middleInitial);
		this.middleInitial = middleInitial;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) throws CSecurityException {
		CUserValidator.validateDomain(domain);
		this.domain = domain;
	}
	
	public int getRole() {
		return role;
	}
	
	/**
	 * Any int is accepted; no range check is applied to the role.
	 */
	public void setRole(int role) {
		this.role = role;
	}
	
	/**
	 * True only when the role is exactly 1.
	 */
	public boolean isAdmin() { 
		return (getRole() == 1);   
	}

	/**
	 * First and last name joined by one space; toString returns the same text.
	 */
	public String getFullName(){
		return getFirstName() + " " + getLastName();
	}
	
	/**
	 * Any CUser counts, not only CUserIMP. IDs match ignoring case, so "ab12" equals "AB12", and a
	 * null ID on the other user never matches.
	 */
	@Override
	public boolean equals(Object user){
		boolean equal = false;
		if((user == null) || !(user instanceof CUser)){
			return equal;
		}

		String userID = ((CUser)user).getID();
		if(userID != null && userID.equalsIgnoreCase(this.getID())){
			equal = true;
		}
		return equal;
	}
	
	@Override
	public String toString(){
		return getFullName();
	} 
	
	/**
	 * Case-folds each character so IDs that differ only in letter case hash alike: "ab" and "AB"
	 * both give 31*97+98 = 3105. A null ID throws NullPointerException.
	 */
	@Override
	public int hashCode() {   
		int h = 0;
		for (char c : this.getID().toCharArray()) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
		}
		return h;   
	}	 
}
