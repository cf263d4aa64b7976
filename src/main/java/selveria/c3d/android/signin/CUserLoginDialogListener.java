/*
 * Callbacks the host activity receives when the registration or sign-in dialog closes.
 */
package selveria.c3d.android.signin;

import cct.lucas.client.v1.model.LucasUserModelV1;

public interface CUserLoginDialogListener {

    public void onRegisterDialogDismissed(boolean isSuccess);
    public void onSignInDialogDismissed(LucasUserModelV1 lucasUserModelV1);
}
