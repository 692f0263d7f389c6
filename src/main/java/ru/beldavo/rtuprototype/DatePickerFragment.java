/*
 * Shows a dialog of seven week-day check boxes for a call forwarding schedule and reports the
 * choice as a bit mask. The caller puts the starting mask in the arguments under
 * DATE_PICKER_FRAGMENT_DATE_EXTRA. onCreateDialog turns that mask into a set of days, checks the
 * matching boxes, and only then attaches listeners. Each later toggle adds or subtracts that day's
 * value in mBitMask, and updateEnabledState keeps the last checked box from being cleared. The
 * positive button hands the mask, as a decimal string, to the listener given to the constructor.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.LinkedList;
import java.util.Set;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;

public class DatePickerFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Argument key for the starting week-day mask. It is read with getInt, so an absent key reads
     * as 0.
     */
    public static final String DATE_PICKER_FRAGMENT_DATE_EXTRA = "DATE_PICKER_FRAGMENT_DATE_EXTRA";

    private CheckBox mDatePickerCheckBoxMon;
    private CheckBox mDatePickerCheckBoxTue;
    private CheckBox mDatePickerCheckBoxWed;
    private CheckBox mDatePickerCheckBoxThu;
    private CheckBox mDatePickerCheckBoxFri;
    private CheckBox mDatePickerCheckBoxSat;
    private CheckBox mDatePickerCheckBoxSun;

    /**
     * Receives the chosen mask. It is set only by the one-argument constructor, and onCreate
     * closes the dialog when it is missing.
     */
    private OnCallForwardingScheduleChangedListener mListener;
    /**
     * All seven boxes in Monday-to-Sunday order, used by updateEnabledState to count how many are
     * checked.
     */
    private LinkedList<CheckBox> mAllCheckBoxes;
    private SoftphoneManager mSoftphoneManager;
    private Set<RtuCallForwardingInfo.CallForwardingWeekDays> mCallForwardingWeekDays;

    /**
     * Running sum of the values of the checked days. It starts from the argument and changes only
     * in onCheckedChanged, so it must stay in step with the box states.
     */
    private int mBitMask = 0;

    /**
     * Stores the listener that the positive button reports to. The dialog still reads its starting
     * mask from getArguments(), so arguments must be set before it is shown.
     */
    public DatePickerFragment(OnCallForwardingScheduleChangedListener listener)
    {
        mListener = listener;
    }

    /**
     * The framework re-creates a shown dialog with this constructor (rotation, process restore).
     * The listener is gone then, so that dialog closes at once; the days field opens a new one.
     */
    public DatePickerFragment()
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

    /**
     * Builds the dialog for choosing the week days
     * of the call forwarding schedule.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_picker_dialog_layout, null);

        mSoftphoneManager = SoftphoneManager.get(getActivity());

        // Read the week days bit mask from the arguments
        mBitMask = getArguments().getInt(DATE_PICKER_FRAGMENT_DATE_EXTRA);
        // This set drives only the initial check states; after this point, mBitMask alone records
        // the selection.
        mCallForwardingWeekDays = RtuCallForwardingInfo.createCallForwardingWeekDays(mBitMask);

        // Find DatePicker checks
        mDatePickerCheckBoxMon = (CheckBox) view.findViewById(R.id.datePickerCheckBoxMon);
        mDatePickerCheckBoxTue = (CheckBox) view.findViewById(R.id.datePickerCheckBoxTue);
        mDatePickerCheckBoxWed = (CheckBox) view.findViewById(R.id.datePickerCheckBoxWed);
        mDatePickerCheckBoxThu = (CheckBox) view.findViewById(R.id.datePickerCheckBoxThu);
        mDatePickerCheckBoxFri = (CheckBox) view.findViewById(R.id.datePickerCheckBoxFri);
        mDatePickerCheckBoxSat = (CheckBox) view.findViewById(R.id.datePickerCheckBoxSat);
        mDatePickerCheckBoxSun = (CheckBox) view.findViewById(R.id.datePickerCheckBoxSun);

        // Add checks to list
        mAllCheckBoxes = new LinkedList<CheckBox>();
        mAllCheckBoxes.add(mDatePickerCheckBoxMon);
        mAllCheckBoxes.add(mDatePickerCheckBoxTue);
        mAllCheckBoxes.add(mDatePickerCheckBoxWed);
        mAllCheckBoxes.add(mDatePickerCheckBoxThu);
        mAllCheckBoxes.add(mDatePickerCheckBoxFri);
        mAllCheckBoxes.add(mDatePickerCheckBoxSat);
        mAllCheckBoxes.add(mDatePickerCheckBoxSun);

        // Boxes are checked before listeners are attached, so these setChecked calls do not run
        // onCheckedChanged and do not add the initial days to mBitMask a second time.
        setCheckedStates();

        // Set listeners
        mDatePickerCheckBoxMon.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxTue.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxWed.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxThu.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxFri.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxSat.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxSun.setOnCheckedChangeListener(this);

        // Build the dialog and return it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.call_forwarding_date_picker_title)
                                .setView(view)
                                .setPositiveButton(R.string.call_forwarding_date_picker_button_set, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Sends the mask as a decimal string; for example, a mask
                                        // of 31 becomes "31".
                                        mListener.onScheduleChanged(String.valueOf(mBitMask));
                                        dismiss();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Cancel closes without calling the listener, so toggles
                                        // made in this dialog are dropped.
                                        dismiss();
                                    }
                                });

        return builder.create();
    }

    /**
     * Mirrors mCallForwardingWeekDays onto the boxes, then applies the last-box lock so that a
     * single starting day cannot be unchecked.
     */
    private void setCheckedStates()
    {
        mDatePickerCheckBoxMon.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY));
        mDatePickerCheckBoxTue.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY));
        mDatePickerCheckBoxWed.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY));
        mDatePickerCheckBoxThu.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY));
        mDatePickerCheckBoxFri.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY));
        mDatePickerCheckBoxSat.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY));
        mDatePickerCheckBoxSun.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY));

        updateEnabledState();
    }

    /**
     * Maps the box id to its day value and adjusts the mask by it. With a mask of 5, checking a
     * box whose day value is 2 gives 7, and unchecking it again gives 5. A box with an unknown id
     * leaves difference at 0, so the mask stays unchanged.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        int difference = 0;

        if (buttonView.getId() == R.id.datePickerCheckBoxMon)
        {
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY.getCallForwardingDate();
        }
        else if (buttonView.getId() == R.id.datePickerCheckBoxTue)
        {
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY.getCallForwardingDate();
        }
        else if (buttonView.getId() == R.id.datePickerCheckBoxWed)
        {
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY.getCallForwardingDate();
        }
        else if (buttonView.getId() == R.id.datePickerCheckBoxThu)
        {
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY.getCallForwardingDate();
        }
        else if (buttonView.getId() == R.id.datePickerCheckBoxFri)
        {
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY.getCallForwardingDate();
        }
        else if (buttonView.getId() == R.id.datePickerCheckBoxSat)
        {
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY.getCallForwardingDate();
        }
        else if (buttonView.getId() == R.id.datePickerCheckBoxSun)
        {
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY.getCallForwardingDate();
        }

        // Adding or subtracting stays correct because the listener fires only when a box actually
        // changes state, so a day's value is never added twice in a row.
        if (isChecked)
        {
            mBitMask += difference;
        }
        else
        {
            mBitMask -= difference;
        }

        updateEnabledState();
    }

    /**
     * With exactly one box checked, disables that box so the schedule keeps at least one day. With
     * two or more, re-enables every checked box, including one disabled earlier. Unchecked boxes
     * are never disabled here, and with none checked nothing changes.
     */
    private void updateEnabledState()
    {
        LinkedList<CheckBox> checked = new LinkedList<CheckBox>();

        for (CheckBox checkBox : mAllCheckBoxes)
        {
            if (checkBox.isChecked())
            {
                checked.add(checkBox);
            }
        }

        if (checked.size() == 1)
        {
            checked.getFirst().setEnabled(false);
        }
        else
        {
            for (CheckBox checkBox : checked)
            {
                checkBox.setEnabled(true);
            }
        }
    }
}
