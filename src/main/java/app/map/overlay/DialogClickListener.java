/*
 * Dialog button listener that holds an activity and the EditText it reads; every click passes
 * both, with the dialog and the clicked button index, to MainActivity.onInputDialogClick.
 */
package app.map.overlay;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lansatec.netspot.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;

    public DialogClickListener(MainActivity mainActivity, EditText editText) {
        this.activity = mainActivity;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.onInputDialogClick(this.activity, this.input, dialogInterface, i);
    }
}
