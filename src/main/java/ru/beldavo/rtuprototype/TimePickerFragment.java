package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

import ru.ibatelecom.phone.R;

/**
 * Dialog for choosing one time of the call forwarding schedule. The starting time comes from the
 * arguments under TIME_PICKER_FRAGMENT_TIME_EXTRA as "HH:mm", and the result is handed to the
 * listener in the same form.
 */
public class TimePickerFragment extends DialogFragment
{
    public static final String TIME_PICKER_FRAGMENT_TIME_EXTRA = "TIME_PICKER_FRAGMENT_TIME_EXTRA";

    private OnCallForwardingScheduleChangedListener mListener;
    private TimePicker mTimePicker;

    public TimePickerFragment(OnCallForwardingScheduleChangedListener listener)
    {
        mListener = listener;
    }

    /**
     * The framework re-creates a shown dialog with this constructor (rotation, process restore).
     * The listener is gone then, so that dialog closes at once; the time field opens a new one.
     */
    public TimePickerFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (mListener == null)
        {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.time_picker_dialog_layout, null);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(true);

        // An empty or unreadable time (a new rule) starts the picker at 00:00.
        int hour = 0;
        int minute = 0;
        String time = getArguments() != null ? getArguments().getString(TIME_PICKER_FRAGMENT_TIME_EXTRA) : null;
        if (time != null) {
            String[] parts = time.trim().split(":");
            try {
                if (parts.length >= 2) {
                    hour = Integer.parseInt(parts[0]) % 24;
                    minute = Integer.parseInt(parts[1]) % 60;
                }
            } catch (NumberFormatException e) {
                hour = 0;
                minute = 0;
            }
        }
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_forwarding_time_picker_title)
                .setView(view)
                .setPositiveButton(R.string.call_forwarding_date_picker_button_set, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Reads the fields typed into but not yet committed by the picker.
                        mTimePicker.clearFocus();
                        mListener.onScheduleChanged(String.format(Locale.US, "%02d:%02d",
                                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute()));
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismiss();
                    }
                })
                .create();
    }
}
