package selveria.c3d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import jogamp.common.os.android.StaticContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import selveria.c3d.android.database.IDBAndroidAdapter;
import com.selveria.c3d.core.load.ILoadManager;

import com.selveria.c3d.core.database.dbengine.IDBEngine;
import selveria.c3d.core.project.base.IProjectDAOHandler;
import selveria.c3d.core.server.base.IServerDAOHandler;

/**
 * The start: the splash screen leads to the main screen, which boots the engine from the app's assets, with no
 * trace printed and no error logged, into a context that holds the objects the open-file job looks up, of the types it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class CStartTest {

    @Test
    public void splashLeadsToTheMainScreenWithTheEngineBooted() {
        // a new process: no engine booted yet
        StaticContext.clear();
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(C3dMainActivity.class.getName(), next.getComponent().getClassName());

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        C3dMainActivity main;
        try {
            main = Robolectric.buildActivity(C3dMainActivity.class, next).setup().get();
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertTrue(item.tag + ": " + item.msg, item.type < Log.ERROR);

        assertTrue(main.getContextObject("PROJECT_MANAGER").getObject() instanceof IProjectDAOHandler);
        assertTrue(main.getContextObject("SERVER_MANAGER").getObject() instanceof IServerDAOHandler);
        assertTrue(main.getContextObject("DB_ADAPTER").getObject() instanceof IDBAndroidAdapter);
        assertTrue(main.getContextObject("DB_ENGINE").getObject() instanceof IDBEngine);
        assertTrue(main.getContextObject("LOAD_MANAGER").getObject() instanceof ILoadManager);
        for (String id : new String[] { "DB_CREATOR", "DRAWING_LOAD_MANAGER", "C3D_NATIVE_FILE_READER",
                "C3D_NATIVE_DRAWING_FILE_READER", "CLASS_MANAGER", "ANNOTATION_MANAGER", "CONNECTION_MANAGER", "CAS_REST_CLIENT" })
            assertNotNull(id, main.getContextObject(id));
        // registered by the readers' own preInit: the objects ran their lifecycle
        assertNotNull(main.getContextObject("LOADER"));
        assertNotNull(main.getContextObject("DRAWING_LOADER"));
    }
}
