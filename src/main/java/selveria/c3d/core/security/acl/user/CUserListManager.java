/*
 * Keeps the in-memory set of users, keyed by ID, for a user DAO manager found in the context
 * during init, and tells registered listeners synchronously of each add, update and removal. Users
 * enter in one of two ways: through load, which treats them as already committed, or through the
 * create methods, which also record them in newUsersMap until committed() clears it. updateUser
 * lets only those pending users change their login. Logins are checked for uniqueness, ignoring
 * case, against usersMap before a user is added. commitUsers hands the whole user array to the DAO
 * manager, and resetUsers asks it to reset.
 */
package selveria.c3d.core.security.acl.user;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.acl.exception.CSecurityException;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.security.acl.user.CUser;
import com.selveria.c3d.core.security.acl.user.CUserManagerEvent;
import com.selveria.c3d.core.security.acl.user.IUserDAOHandler;
import com.selveria.c3d.core.security.acl.user.IUserDAOManager;
import com.selveria.c3d.core.security.acl.user.IUserListManager;
import com.selveria.c3d.core.security.acl.user.IUserManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CUserListManager extends CAppObject implements IUserListManager, IUserDAOHandler {

	/**
	 * Set by init and needed by commitUsers and resetUsers, so init must run before either.
	 */
	private IContextObject userDAOManager;
	
	// committed users map
	public HashMap<String,CUser> usersMap = new HashMap();

	// uncommited new users..
	private HashMap<String,CUser> newUsersMap = new HashMap();

	// listeners to the users events
	private ArrayList<IUserManagerListener> listeners = new ArrayList(2);


    /** 
	 * @see com.selveria.c3d.core.context.CAppObject#init()
	 */
	public void init() throws Exception {
		super.init();
		userDAOManager = this.getContextObject( "USER_DAO_MANAGER" );
		if ( userDAOManager == null ) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName( "User DAO Manager" );
			throw e;
		}
		((IUserDAOManager)userDAOManager.getObject()).addDAOManagerHandler( this );
	}

	/**
	 * Scans usersMap and compares logins ignoring case, so "Admin" counts as taken when "admin"
	 * exists.
	 */
	private boolean loginExists( String login ) {
		Iterator<CUser> itr = this.usersMap.values().iterator();
		while ( itr.hasNext() ) {
			CUser u = itr.next();
			if ( u.getLogin().equalsIgnoreCase( login ) )
				return true;
		}
		return false;
	}

	/**
	 * Runs the same scan but skips the given instance by identity, so a user keeping or recasing
	 * its own login is not reported as a clash.
	 */
	private boolean loginExists( CUser user, String login ) {
		Iterator<CUser> itr = this.usersMap.values().iterator();
		while ( itr.hasNext() ) {
			CUser u = itr.next();
			if ( u == user ) continue;
			if ( u.getLogin().equalsIgnoreCase( login ) )
				return true;
		}
		return false;
	}

	public void load(CUser user) throws Exception {
		// Skips a user whose ID or login is already present. Otherwise it adds the user with
		// USER_ADDED but leaves it out of newUsersMap, so the user counts as committed.
		if ( usersMap.containsKey( user.getID() ) || loginExists( user.getLogin() ) ) { 
			// skip duplicates
		} else 
			internalCreateGroup( user, true );
	}

	public void delete(CUser user) throws Exception {
		CUser u; 
		// Only a user that was in usersMap produces USER_REMOVED; the pending mark is dropped
		// either way.
		if ( (u=this.usersMap.remove( user.getID() )) != null )
			this.fireEvent( CUserManagerEvent.USER_REMOVED, u );
		this.newUsersMap.remove( user.getID() );
	}

	public void reset() {
		// Each user gets USER_REMOVED before the maps are cleared; pending marks are discarded
		// too.
		for ( CUser user : this.usersMap.values() ) {
			this.fireEvent( CUserManagerEvent.USER_REMOVED, user );
		}
		this.usersMap.clear();
		this.newUsersMap.clear();
	}

	public void committed() {
		// After this call every user counts as committed, so updateUser no longer allows their
		// logins to change.
		this.newUsersMap.clear();
	}


	private String generateNewID(){
		// Returns the first free key in the sequence User0, User1 and so on; with User0 and User1
		// taken it yields User2.
		for ( int i = 0;; i++ )
			if ( !this.usersMap.containsKey( "User"+i ) )
				return "User"+i;
	}

	private String generateNewLogin() {
		// Runs the same sequence, tested with loginExists, so an existing login "user0" in any
		// case blocks User0.
		for ( int i = 0;; i++ )
			if ( !this.loginExists( "User"+i ) )
				return "User"+i;
	}

	public CUser createNewUser()  throws CSecurityException {
		// The ID and login are generated separately and can differ: if ID User0 holds login
		// "alice", this gives ID User1 with login User0.
		CUserIMP user = new CUserIMP( this.generateNewID(), this.generateNewLogin() );
		this.newUsersMap.put( user.getID(), user );
		return this.internalCreateGroup( user, true );
	}

	// creates a user that is not registered in the users map
	public CUser createDummyUser(String userName) throws CSecurityException {
		// Builds the user without touching either map or firing an event, so lookups, getUsers and
		// commits never see it.
		return new CUserIMP( userName, userName, userName, "l", "123", 0 );
	}
	public CUser createAdminUser( String login, String password ) throws CSecurityException {
		// Rejects a login already used in any letter case, before an ID is generated.
		if ( loginExists( login ) ) {
			CSecurityException e = new CSecurityException();
			e.setMessage(CI18n.getString("Login [{0}] Already Exists", login));
			throw e;
		}
		CUser user = new CUserIMP( this.generateNewID(), login, login, login,
					       	   		password, 1 );
		this.newUsersMap.put( user.getID(), user );
		return this.internalCreateGroup( user, true );
	}
	public CUser createUser(String login, String firstName, String lastName,
						String badge, String email, String prefix, String middleInitial,
						String domain, String password, int role) throws CSecurityException {
		return this.createUser( null, login, firstName, lastName, badge, email,
							   	prefix, middleInitial, domain, password, role, true );

	}
	public CUser createUser( String id, String login, String firstName, String lastName,
							 String badge, String email, String prefix, String middleInitial,
							 String domain, String password, int role)
		   									 	  throws CSecurityException {
		return this.createUser( id, login, firstName, lastName, badge, email,
							   	prefix, middleInitial, domain, password, role, true );
	}


	/**
	 * Serves both public overloads, which always pass fireEvent true. A null id is replaced by a
	 * generated one. A supplied id already in usersMap replaces that stored user without a
	 * USER_REMOVED event.
	 */
	private CUser createUser( String id, String login, String firstName, String lastName,
							 String badge, String email, String prefix, String middleInitial,
							 String domain, String password, int role,
							 boolean fireEvent)
		   									 	  throws CSecurityException {
		if ( loginExists( login ) ) {
			CSecurityException e = new CSecurityException();
			e.setMessage(CI18n.getString("Login [{0}] Already Exists", login));
			throw e;
		}

		CUserIMP user = new CUserIMP( id != null ? id : this.generateNewID(), login, firstName, lastName,
					       	   		 password, badge, email, prefix, middleInitial,
							   		 domain, role );
		this.newUsersMap.put( user.getID(), user );
		return this.internalCreateGroup( user, fireEvent );
	}
	
	/**
	 * Puts the user into usersMap, replacing any entry with the same ID, and fires USER_ADDED when
	 * asked. It never touches newUsersMap.
	 */
	private CUser internalCreateGroup( CUser user, boolean fireEvent ) {
		this.usersMap.put( user.getID(), user );
		if ( fireEvent )
			this.fireEvent( CUserManagerEvent.USER_ADDED, user );
		return user;
	}

	/**
	 * Removes like delete, but accepts null and returns the removed stored instance, or null when
	 * the ID was not in usersMap.
	 */
	public CUser deleteUser( CUser user ) {
		if ( user == null )
			return null;
		CUser u;
		if( (u=this.usersMap.remove( user.getID() )) != null  )
			this.fireEvent( CUserManagerEvent.USER_REMOVED, u );
		this.newUsersMap.remove( user.getID() );

		return u;
	}

	public CUser changeUserPassword(CUser user, String password) throws CSecurityException {
		if ( user == null )
			return null;
		// Works on the stored instance found by ID, not on the argument, and returns null for an
		// unknown ID. Marking the user pending also lets updateUser change its login until
		// committed() runs.
		CUserIMP userImp = (CUserIMP)this.usersMap.get( user.getID() );
		if ( userImp == null )
			return null;

		// prepare for "commit"
		this.newUsersMap.put( user.getID(), userImp );

		userImp.setPassword( password );
		this.fireEvent( CUserManagerEvent.USER_UPDATED, userImp );
		return userImp;
	}

	public CUser updateUser(CUser user, String login, String firstName, String lastName, String badge, String email, String prefix, String middleInitial, String domain, int role) throws CSecurityException {
        if (user == null)
            return null;

			CUserIMP userImp = (CUserIMP) this.usersMap.get(user.getID());
			if (userImp == null)
				return null;


      // Checks run in order. First, no other user may hold the new login in any case. Then a
      // committed user may keep its login or change only its letter case, so "bob" to "Bob" passes
      // but "bob" to "rob" throws.
      if (this.loginExists(userImp, login)) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Login [{0}] Already Exists", login));
            throw e;

		} else if (this.newUsersMap.containsKey(user.getID()) == false && userImp.getLogin().equalsIgnoreCase(login) == false) {
			CSecurityException e = new CSecurityException();
			e.setMessage(CI18n.getString("You are not allowed to change the login of a committed user"));
			throw e;
		} else {
			// Re-puts only users that are already pending, so an update never makes a committed
			// user pending.
			if (this.newUsersMap.containsKey(user.getID()))
				this.newUsersMap.put(user.getID(), userImp);
			userImp.setLogin(login);
			userImp.setFirstName(firstName);
			userImp.setLastName(lastName);
			userImp.setBadge(badge);
			userImp.setEmail(email);
			userImp.setPrefix(prefix);
			userImp.setMiddleInitial(middleInitial);
			userImp.setDomain(domain);
			userImp.setRole(role);
			this.fireEvent(CUserManagerEvent.USER_UPDATED, userImp);
			return userImp;
		}

	}

	/**
	 * Returns null, not an empty array, when there are no users; commitUsers passes that result
	 * straight on.
	 */
	public CUser[] getUsers() {
		if ( this.usersMap.size() == 0 )
			return null;
		CUser[] users = new CUser[this.usersMap.size()];
		this.usersMap.values().toArray( users );
		return users;
	}

	public CUser getUserByID( String userId ) {
		return this.usersMap.get( userId );
	}

	/**
	 * Returns the first user whose login matches ignoring case; no password is checked.
	 */
	public CUser getWindowsUserByLogin( String login ) {
		Iterator<CUser> itr = this.usersMap.values().iterator();
		while ( itr.hasNext() ) {
			CUser u = itr.next();
			if ( u.getLogin().equalsIgnoreCase( login ) )
				return u;
		}
		return null;
	}
	
	/**
	 * The login may match in any case, but the password must match exactly.
	 */
	public CUser getC3DUserByLogin( String login , String pass) {
		Iterator<CUser> itr = this.usersMap.values().iterator();
		while ( itr.hasNext() ) {
			CUser u = itr.next();
			if ( u.getLogin().equalsIgnoreCase( login ) &&  u.getPassword().equals(pass)){
				return u; 
			}
		}
		return null;
	}
	

	/**
	 * Sends every user in usersMap, not just pending ones; newUsersMap is not cleared here.
	 */
	public void commitUsers() throws CSecurityException {
		((IUserDAOManager)this.userDAOManager.getObject()).commitUsers( this.getUsers() );
	}

	public void resetUsers() throws CSecurityException {
		((IUserDAOManager)this.userDAOManager.getObject()).resetUsers();
	}

	public void addUserManagerListener( IUserManagerListener listener ) {
		this.listeners.add( listener );
	}

	public void removeUserManagerListener( IUserManagerListener listener ) {
		this.listeners.remove( listener );
	}

	/**
	 * Notifies listeners in registration order on the calling thread. A listener must not add or
	 * remove listeners inside eventFired, or the ArrayList iteration fails.
	 */
	private void fireEvent( int type, CUser group ) {
		CUserManagerEvent event = new CUserManagerEvent( type, group );
		Iterator<IUserManagerListener> itr = this.listeners.iterator();
		while ( itr.hasNext() )
			itr.next().eventFired( event );
	}

	@Override
	public CUser[] getUsers(int owner_group_id) {
		return null;
	}
}
