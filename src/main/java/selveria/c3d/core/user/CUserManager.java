/*
 * Supplies one fixed authenticated user whose login is the account name the JVM reports, with no
 * other profile data.
 */
package selveria.c3d.core.user;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.security.acl.user.CUser;
import com.selveria.c3d.core.user.IUserManager;

public class CUserManager extends CAppObject implements IUserManager {

    /**
     * Read once when the manager is constructed, from the JVM's user.name system property.
     */
    private String userName = System.getProperty("user.name");

    /**
     * Every profile field except the login is null, the role is 0 and isAdmin is false, so callers
     * get no real values for those from this manager.
     */
    private CUser user = new CUser() {

        public String getLogin() {
            return CUserManager.this.userName;
        }

        public String getBadge() {
            return null;
        }

        public String getDomain() {
            return null;
        }

        public String getEmail() {
            return null;
        }

        public String getFirstName() {
            return null;
        }

        public String getFullName() {
            return null;
        }

        public String getID() {
            return null;
        }

        public String getLastName() {
            return null;
        }

        public String getMiddleInitial() {
            return null;
        }

        public String getPassword() {
            return null;
        }

        public String getPrefix() {
            return null;
        }

        public int getRole() {
            return 0;
        }

        public boolean isAdmin() {
            return false;
        }

    };

    public CUser getAuthenticatedUser() {
        return user;
    }
}
