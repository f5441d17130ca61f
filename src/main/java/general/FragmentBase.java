/*
 * Base fragment that gives subclasses an alert dialog whose buttons run a reflective callback
 * built by Delegator. Toast requests are forwarded to the hosting ActivityBase. Both helpers
 * publish exceptions instead of throwing. progressDialog is public and is not used in this class.
 */
package general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import exceptions.ExceptionManager;

import utilities.Delegator;

public class FragmentBase extends Fragment {

    public ProgressDialog progressDialog;

    /**
     * An empty label omits that button; a null label throws and is published, so no dialog
     * appears. Every button runs the same target and methodSignature, so the callback cannot tell
     * which button was pressed. With a null target, any button just cancels the dialog.
     */
    protected void ShowMsg(String title, String msg, String buttonPos, String buttonNeutral, String buttonNegative, final Object target, final String methodSignature)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(msg);
            if (!buttonPos.equals("")){
                builder.setPositiveButton(buttonPos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (target != null)
                            Delegator.buildRunnable(target, methodSignature).run();
                        else
                            dialog.cancel();
                    }
                });
            }

            if (!buttonNeutral.equals("")){
                builder.setNeutralButton(buttonNeutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (target != null)
                            Delegator.buildRunnable(target, methodSignature).run();
                        else
                            dialog.cancel();
                    }
                });
            }

            if (!buttonNegative.equals("")) {
                builder.setNegativeButton(buttonNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { if (target != null) { Delegator.buildRunnable(target, methodSignature).run(); } else {dialog.cancel();} }
                });
            }

            builder.show();
        } catch (Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ShowMsg"); }
    }

    public void ShowToast(String msg, ActivityBase.ToastType type)
    {
        try {
            // Throws ClassCastException, which is published, when the host is not an ActivityBase;
            // when no activity is attached, nothing is shown.
            ActivityBase master = (ActivityBase) getActivity();
            if (master != null)
                master.ShowToast(msg, type);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ShowToast");
        }
    }
}
