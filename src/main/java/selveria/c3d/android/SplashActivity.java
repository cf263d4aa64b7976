/*
 * Applies the splash theme during launch, opens C3dMainActivity, then finishes so Back never
 * returns here.
 */
package selveria.c3d.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        setTheme(R.style.SplashTheme);
        super.onCreate(bundle);
        startActivity(new Intent(this, C3dMainActivity.class));
        finish();
    }
}
