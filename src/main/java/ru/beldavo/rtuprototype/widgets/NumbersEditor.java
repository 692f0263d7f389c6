package ru.beldavo.rtuprototype.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.ibatelecom.phone.R;

/**
 * Editor of a contact's main number and any number of additional ones. Each additional field has
 * its own remove button; "Add number" appends an empty field. Empty additional fields are ignored.
 */
public class NumbersEditor extends LinearLayout {

    private final EditText mMainNumber;
    private final LinearLayout mAdditionalLayout;

    public NumbersEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.numbers_editor, this, true);
        mMainNumber = (EditText) findViewById(R.id.edMainNumber);
        mAdditionalLayout = (LinearLayout) findViewById(R.id.llAdditionalNumbers);
        findViewById(R.id.btAddNumber).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumberField("").requestFocus();
            }
        });
    }

    private EditText addNumberField(String number) {
        final View row = LayoutInflater.from(getContext()).inflate(R.layout.numbers_editor_item,
                mAdditionalLayout, false);
        final EditText field = (EditText) row.findViewById(R.id.edAdditionalNumber);
        // All rows share one id, so id-keyed state restore would copy one text into every row.
        field.setSaveEnabled(false);
        field.setText(number);
        row.findViewById(R.id.btRemoveNumber).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdditionalLayout.removeView(row);
            }
        });
        mAdditionalLayout.addView(row);
        return field;
    }

    public void setMainNumber(String number) {
        mMainNumber.setText(number);
    }

    public String getMainNumber() {
        return mMainNumber.getText().toString().trim();
    }

    /**
     * Replaces all additional fields with one field per number.
     */
    public void setAdditionalNumber(List<String> numbers) {
        mAdditionalLayout.removeAllViews();
        if (numbers != null) {
            for (String number : numbers) {
                addNumberField(number);
            }
        }
    }

    public List<String> getAdditionalNumbers() {
        final List<String> numbers = new ArrayList<String>();
        final List<EditText> fields = getAllViews();
        for (int i = 1; i < fields.size(); i++) {
            final String number = fields.get(i).getText().toString().trim();
            if (number.length() > 0) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * Index 0 is the main number field, then the additional fields in screen order.
     */
    public List<EditText> getAllViews() {
        final List<EditText> fields = new ArrayList<EditText>();
        fields.add(mMainNumber);
        for (int i = 0; i < mAdditionalLayout.getChildCount(); i++) {
            fields.add((EditText) mAdditionalLayout.getChildAt(i).findViewById(R.id.edAdditionalNumber));
        }
        return fields;
    }
}
