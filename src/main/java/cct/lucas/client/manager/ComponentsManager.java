/*
 * Holds one shared object per class key so managers can register themselves and find each other;
 * lookups cast unchecked and return null when nothing is registered.
 */
package cct.lucas.client.manager;

import java.util.HashMap;
import java.util.Map;

public class ComponentsManager {

    private Map<Class<?>, Object> components = new HashMap<>();

    public void addComponent(Class<?> clazz, Object component) {
        components.put(clazz, component);
    }

    public <T> T getComponent(Class<T> clazz) {
        Object component = components.get(clazz);
        if (component == null) {
            return null;
        }
        return (T) component;
    }

}
