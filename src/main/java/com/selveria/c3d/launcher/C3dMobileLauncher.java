/*
 * Bootstraps a session from command-line arguments. init parses "-name:value" arguments and
 * registers the resource manager, the arguments and the loaded properties as named session
 * objects. It then loads the XML context configuration named by the c3dconf argument, passing it
 * those properties, and runs the session's preInit, init, postInit and start in that order.
 * getContextManager returns the session, which stays null until init has run.
 */
package com.selveria.c3d.launcher;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.resource.xml.CXMLReader;
import selveria.c3d.core.session.CSessionManager;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.resource.IAppArgumentsManager;
import com.selveria.c3d.core.resource.IAppVariableConfiguration;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.IReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class C3dMobileLauncher {

    private CSessionManager session = null;
    private IResourceManager resourceManager = null;

    public C3dMobileLauncher(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public IContextManager getContextManager() {
        return session;
    }

    public void init(String[] args) throws Exception {

        // Each call to init builds a fresh session and replaces any earlier one.
        session = new CSessionManager();

        IAppArgumentsManager appArguments = new CAppArgumentsManager(args);

        session.setObject("RESOURCE_MANAGER", resourceManager);
        session.setObject("APP_ARGUMENTS_MANAGER", appArguments);

        // Load app configuration files
        String c3dConfigurationPath = appArguments.getArgument("c3dconf");

        // c3dconf is required, so init stops here before anything is loaded. Lookup ignores case,
        // so "-C3DConf:..." also matches.
        if (c3dConfigurationPath == null) {
            throw new RuntimeException(CI18n.getString("Missing Configuration"));
        }

        // c3dconfprop is optional; a null or empty value leaves the properties empty.
        String c3dConfigurationPropertiesPath = appArguments.getArgument("c3dconfprop");
        IAppVariableConfiguration appVariableConfiguration = new CAppVariableConfiguration(c3dConfigurationPropertiesPath, resourceManager);

        session.setObject("APP_VARIABLE_CONFIGURATION", appVariableConfiguration);

        //Load the context configuration file
        IReader contextConfiguration = new CXMLReader();
        // The property files must be loaded first, because the XML reader receives their
        // properties here.
        contextConfiguration.load(resourceManager, c3dConfigurationPath, appVariableConfiguration.getProperties());
        session.setContextConf(contextConfiguration);
        session.preInit();
        session.init();
        session.postInit();

        session.start();
    }

    class CAppArgumentsManager implements IAppArgumentsManager {

        private HashMap<String, String> args = new HashMap<String, String>();

        public CAppArgumentsManager(String[] args) {

            // Arguments have the form "-name:value"
            for (String arg : args) {
                // Example: in "-c3dconf:app.xml" the dash is at 0 and the colon at 8, giving name
                // "c3dconf" and value "app.xml". Only the first colon splits, so "-k:a:b" yields
                // value "a:b".
                int dashIndex = arg.indexOf('-');
                int doubleDootsIndex = arg.indexOf(':');

                // Arguments that lack a colon or don't begin with a dash are skipped silently.
                if ((dashIndex == -1) || (doubleDootsIndex == -1) || !(dashIndex == 0)) {
                    continue;
                }

                String argName = arg.substring(dashIndex + 1, doubleDootsIndex);
                String argValue = arg.substring(doubleDootsIndex + 1);

                // Empty names or values, as in "-:x" or "-k:", are skipped.
                if (argName.equals("") || argValue.equals("")) {
                    continue;
                }

                // Names are stored upper-cased so lookups ignore case; a repeated name keeps its
                // last value.
                this.args.put(argName.toUpperCase(), argValue);
            }
        }

        @Override
        public String getArgument(String argumentName) {
            return args.get(argumentName.toUpperCase());
        }

        @Override
        public Iterator<String> getArgumentNames() {
            return args.keySet().iterator();
        }

        @Override
        public void removeArgument(String argumentName) {
            args.remove(argumentName.toUpperCase());
        }
    }

    class CAppVariableConfiguration implements IAppVariableConfiguration {

        Properties properties = new Properties();

        public CAppVariableConfiguration(String propertyFiles, IResourceManager resourceManager) {
            try {
                if ((propertyFiles != null) && !propertyFiles.equals("")) {
                    // All files load into one Properties object, so a key in a later file
                    // overrides the same key from an earlier one.
                    ArrayList<String> paths = parseConfiguration(propertyFiles);

                    for (int i = 0; i < paths.size(); i++) {
                        try (InputStream in = resourceManager.getInputStream(paths.get(i))) {
                            properties.load(in);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are printed but not rethrown, so whatever loaded before the failure
                // stays in place and construction completes.
                e.printStackTrace();
            }
        }

        // Splits a comma separated list of paths
        private ArrayList<String> parseConfiguration(String propertyFiles) {

            int oldIndex = 0;
            int commaIndex;
            ArrayList<String> paths = new ArrayList<String>();
            // Example: "a.properties,b.properties" yields ["a.properties", "b.properties"]. Paths
            // are not trimmed, and "a,,b" or a trailing comma produces empty entries.
            commaIndex = propertyFiles.indexOf(",");

            while (true) {
                if (commaIndex != -1) {
                    paths.add(propertyFiles.substring(oldIndex, commaIndex));
                    oldIndex = commaIndex + 1;
                    commaIndex = propertyFiles.indexOf(",", commaIndex + 1);
                } else {
                    paths.add(propertyFiles.substring(oldIndex, propertyFiles.length()));
                    break;
                }

            }

            return paths;
        }

        @Override
        public Properties getProperties() {
            return properties;
        }
    }
}
