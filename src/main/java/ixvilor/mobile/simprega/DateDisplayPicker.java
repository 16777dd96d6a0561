package ixvilor.mobile.simprega;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date field: a click opens a DatePickerDialog on the date shown, and the chosen date is shown
 * as yyyy-MM-dd.
 */
public class DateDisplayPicker extends TextView implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(getText().toString()));
        } catch (ParseException e) {
            // no date shown yet: start on today
        }
        new DatePickerDialog(getContext(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
    }
}
