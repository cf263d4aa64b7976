/*
 * Replaces the context's LOG object with a wrapper that prefixes text messages with the
 * authenticated user's login, so later lookups of LOG give user-tagged output. The wrapper
 * forwards everything else to the log it replaced.
 */
package selveria.c3d.core.user;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.log.ILogListener;
import com.selveria.c3d.core.user.IUserManager;

import java.util.List;

public class CUserLog extends CAppObject {
    /**
     * Only the three text-based printLog overloads get the prefix; exceptions, component-id
     * messages and listener registration pass straight through to the wrapped log.
     */
    class UserLog implements ILog {
        private ILog oldLog;
        private String userName;

        private UserLog(ILog log, String userName) {
            this.oldLog = log;
            this.userName = userName;
        }

        public void showException(Exception e, int level) {
            oldLog.showException(e, level);
        }

        public void printLog(String msg, int level) {
            oldLog.printLog(userName + msg, level);
        }

        public void printLog(String template, List params, int level) {
            oldLog.printLog(userName + template, params, level);
        }

        public void printLog(String template, Object[] args, int level) {
            oldLog.printLog(userName + template, args, level);
        }

        public void printLog(int componentId, List rawParams, int level) {
            oldLog.printLog(componentId, rawParams, level);
        }

        public void printLog(int componentId, Object[] rawParams, int level) {
            oldLog.printLog(componentId, rawParams, level);
        }

        public void addLogListener(ILogListener listener) {
            oldLog.addLogListener(listener);
        }

        public void removeLogListener(ILogListener listener) {
            oldLog.removeLogListener(listener);
        }
    }

    private IContextObject userManager;

    public void init() throws Exception {
        super.init();
        userManager = getContextObject("USER_MANAGER");
        IContextObject logObject = getContextObject("LOG");
        String userName = null;
        // The wrapper is installed only when both USER_MANAGER and LOG are present; otherwise LOG
        // is left as it was.
        if (logObject != null && userManager != null) {
            ILog oldLog = (ILog)logObject.getObject();
            IUserManager uManager = (IUserManager)userManager.getObject();
            userName = uManager.getAuthenticatedUser().getLogin();
            // A login of admin gives the prefix "[admin] ", so printLog("started", level) writes
            // "[admin] started".
            if (userName != null)
                userName = "[" + userName + "] ";
            UserLog userLog = new UserLog(oldLog, userName);
            context.setObject("LOG", userLog);
        }
    }
}
