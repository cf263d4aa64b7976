/*
 * Tracks which configured control levels are revoked as an int bit mask, one bit per level read
 * from the context configuration in preInit. Callers create control objects, mark levels revoked
 * on them, then push them as grant filters or revocations; each push or removal recomputes the
 * mask from the stack and notifies listeners only when it changes. Queries test a level's bit
 * against the last computed mask, which starts at zero, meaning nothing revoked.
 */
package selveria.c3d.core.control;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.control.CControlManagerEvent;
import com.selveria.c3d.core.control.CControlObject;
import com.selveria.c3d.core.control.IControlManager;
import com.selveria.c3d.core.control.IControlManagerListener;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Driver for application control feature
 */
public class CControlManager extends CAppObject implements IControlManager {
    /**
     * Order matters because calculate folds the entries from first to last.
     */
    private ArrayList controlStack = new ArrayList();
    private ArrayList controlList = new ArrayList();
    /**
     * Maps the caller's control object to the copy last pushed for it, which removeControl uses to
     * find the stack entry; pushing the same object again replaces the mapping.
     */
    private HashMap map = new HashMap(10);
    private ArrayList listeners = new ArrayList();
    /**
     * Every level's bit set, e.g. 7 for three levels.
     */
    private int applicationControl;
    /**
     * Mask from the last calculate; a set bit means that level is revoked.
     */
    private int oldControl;
    
    public CControlManager() {
        super();
    }
    
    public void preInit(IContextManager cm)
            throws Exception {
        super.preInit(cm);
        
        IReader roRoot = cm.getContextConf();
        CReaderObject roControl = roRoot.getElement("control");
        
        if (roControl != null) {
            Iterator iter = roControl.getElementsByPath("level");
            
            while (iter.hasNext()) {
                CReaderObject roLevel = (CReaderObject) iter.next();
                String controlName = roLevel.getAttribute("id");
                
                // Reading stops at the first level without an id, so levels after it get no bit.
                if (controlName == null) {
                    break;
                }
                
                controlList.add(controlName);
            }
        }
        
        applicationControl = (int) Math.pow(2, controlList.size()) - 1;
    }
    
    public CControlObject createControl() {
        return new ControlObject();
    }
    
    public void grantControl(CControlObject control) {
        // The copy captures the revoked bits of configured levels at this moment only; later
        // changes to control do not affect the pushed entry.
        ControlObject controlObject = new ControlObject(control);
        controlObject.setGrantFilter(true);
        addControl(control, controlObject);
    }
    
    public void revokeControl(CControlObject control) {
        ControlObject controlObject = new ControlObject(control);
        controlObject.setGrantFilter(false);
        addControl(control, controlObject);
    }
    
    private synchronized void addControl(CControlObject control, CControlObject controlObject) {
        map.put(control, controlObject);
        controlStack.add(controlObject);
        calculate();
    }
    
    public synchronized void removeControl(CControlObject control) {
        ControlObject controlObject = (ControlObject) map.get(control);
        
        if (controlObject == null) {
            return;
        }
        
        if (controlStack.remove(controlObject)) {// remove
            calculate();
        }
    }
    
    private synchronized void calculate() {
        int ctrl = 0;
        int stackSize = controlStack.size();
        
        // Revocations OR their bits in; a grant filter ANDs, keeping only bits it also revokes,
        // and on an empty mask starts from all bits set. Example with A=1, B=2, C=4: revoke{A,B}
        // gives 3, then grant filter {B,C}=6 gives 3&6=2; a grant filter {C} alone gives -1&4=4.
        for (int i = 0; i < stackSize; i++) {
            ControlObject controlObject = (ControlObject) controlStack.get(i);
            
            if (!controlObject.isGrantFilter()) {
                ctrl |= controlObject.getControlValue();
            } else {
                if (ctrl == 0) {
                    ctrl = -1;
                }
                
                ctrl &= controlObject.getControlValue();
            }
        }
        
        // Listeners run only on change and while this object's monitor is held, since calculate is
        // synchronized.
        if (oldControl != ctrl) {
            oldControl = ctrl;
            fireControlEvent(oldControl);
        }
    }
    
    public int getControl(String control) {
        if (control == null) {
            return 0;
        }
        
        // Matching here is case-insensitive; the level at index i maps to 2^i, an unknown name
        // gives 0, and a duplicated name takes its later index.
        if (control.equalsIgnoreCase("APPLICATION_CONTROL")) {
            return applicationControl;
        }
        
        int controlSize = controlList.size();
        int pos = 0;
        
        for (int i = 0; i < controlSize; i++) {
            if (((String) controlList.get(i)).equalsIgnoreCase(control)) {
                pos = (int) Math.pow(2, i);
            }
        }
        
        return pos;
    }
    
    public void addControlManagerListener(IControlManagerListener listener) {
        listeners.add(listener);
    }
    
    public void removeControlManagerListener(IControlManagerListener listener) {
        listeners.remove(listener);
    }
    
    private void fireControlEvent(int control) {
        ControlManagerEvent event = new ControlManagerEvent(control);
        int listenerSize = listeners.size();
        
        for (int i = 0; i < listenerSize; i++) {
            ((IControlManagerListener) listeners.get(i)).controlChanged(event);
        }
    }
    
    public boolean isControlGranted(String control) {
        // Both checks here are case-sensitive, unlike getControl; a null name throws
        // NullPointerException.
        if (control.equals("APPLICATION_CONTROL")) {
            return (oldControl == 0);
        }
        
        if (controlList.indexOf(control) == -1) {
            return false;
        }
        
        return ((getControl(control) & oldControl) == 0);
    }
    
    public boolean isControlRevoked(String control) {
        if (control.equals("APPLICATION_CONTROL")) {
            return (oldControl == applicationControl);
        }
        
        if (controlList.indexOf(control) == -1) {
            // not in the list so is revoked
            return true;
        }
        
        return ((getControl(control) & oldControl) != 0);
    }
    
    /**
     * Stores the new mask, but its queries delegate to the manager's current state rather than to
     * the stored value.
     */
    class ControlManagerEvent extends CControlManagerEvent {
        int control;
        
        ControlManagerEvent(int control) {
            super();
            this.control = control;
        }
        
        public boolean isControlGranted(String controlName) {
            return CControlManager.this.isControlGranted(controlName);
        }
        
        public boolean isControlRevoked(String controlName) {
            return CControlManager.this.isControlRevoked(controlName);
        }
    }
    
    class ControlObject extends CControlObject {
        /**
         * Revoked-level bits; 0 means nothing revoked.
         */
        int control;
        boolean isGrantFilter;
        
        public ControlObject() {
            super();
        }
        
        public ControlObject(CControlObject controlObject) {
            super();
            
            int controlSize = CControlManager.this.controlList.size();
            
            // Rebuilds the mask through the isRevoked query, so any CControlObject can be copied,
            // but only configured level names carry over.
            for (int i = 0; i < controlSize; i++) {
                String controlName = (String) CControlManager.this.controlList.get(i);
                
                if (controlObject.isRevoked(controlName)) {
                    revoke(controlName);
                }
            }
        }
        
        public void setGrantFilter(boolean isGrantFilter) {
            this.isGrantFilter = isGrantFilter;
        }
        
        public boolean isGrantFilter() {
            return isGrantFilter;
        }
        
        public void grant(String controlName) {
            int controlVal = CControlManager.this.getControl(controlName);
            
            if (controlVal == 0) {
                return;
            }
            
            // Clears the level's bit: with control 5 and level value 4, ~4 & 5 = 1.
            control = (~controlVal & control);
        }
        
        public void revoke(String controlName) {
            int controlVal = CControlManager.this.getControl(controlName);
            
            if (controlVal == 0) {
                return;
            }
            
            control = (controlVal | control);
        }
        
        private int getControlValue() {
            return control;
        }
        
        public boolean isRevoked(String controlName) {
            return ((CControlManager.this.getControl(controlName) & control) != 0);
        }
    }
}
