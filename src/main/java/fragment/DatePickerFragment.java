/*
 * Builds a DatePickerDialog from three fields set before the dialog is created: the date listener,
 * the starting date and an optional earliest date given through setMinDate.
 */
package fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

/** A date picker dialog opened on a given date, with an optional earliest date. */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    private Date initialDate;
    /**
     * -1 means no lower bound; any other value goes to DatePicker.setMinDate in epoch
     * milliseconds.
     */
    private long minDate = -1;

    public DatePickerFragment() {
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, Date initialDate) {
        this.listener = listener;
        this.initialDate = initialDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no initial date, the Calendar stays on the current date and the dialog opens on
        // today.
        Calendar date = Calendar.getInstance();
        if (initialDate != null) {
            date.setTime(initialDate);
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Applied after construction, so the starting date is set before the bound.
        if (minDate != -1) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        return dialog;
    }
}
