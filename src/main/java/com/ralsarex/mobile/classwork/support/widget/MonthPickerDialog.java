/*
 * Shows a month and year picker dialog whose selection lives in one Calendar, cal, which starts at
 * the current time. The plus and minus buttons step cal by month or year and rewrite the two
 * EditTexts. Text in the year field is parsed by year_watcher, clamped to startYear..endYear and,
 * when in range, passed to setmonthdisaly, which keeps the month at or before endmonth in endYear.
 * With endisnow, the upper bound becomes the current year and month. The positive button hands cal
 * to the DateWatcher set through setDateWatcher, and both the positive and negative buttons
 * dismiss the dialog.
 */
package com.ralsarex.mobile.classwork.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class MonthPickerDialog extends Dialog implements
        DialogInterface {

    private Context mContext;
    private TextView mTitleView;
    private Button mPositiveButton, mNegativeButton, mNeutralButton;
    private Calendar cal;
    /**
     * Bounds used by the steppers and the watcher; initData replaces endYear and endmonth when
     * endisnow is true. endmonth is 0-based like Calendar.MONTH, so 11 means December.
     */
    private int startYear = 2000;
    private int endYear = 2100;
    private int endmonth = 11;

    public MonthPickerDialog(Context context, boolean endisnow) {
        super(context, R.style.CustomDialog);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
        setContentView(R.layout.dialog_monthpicker);
        mTitleView = (TextView) findViewById(R.id.title);
        mPositiveButton = (Button) findViewById(R.id.button1);
        mNegativeButton = (Button) findViewById(R.id.button2);
        mNeutralButton = (Button) findViewById(R.id.button3);
        setCanceledOnTouchOutside(true);

        mPositiveButton.setOnClickListener(mButtonHandler);
        mNegativeButton.setOnClickListener(mButtonHandler);

        month_plus = (ImageButton) findViewById(R.id.month_plus);
        month_plus.setOnClickListener(month_plus_listener);
        month_display = (EditText) findViewById(R.id.month_display);
        month_minus = (ImageButton) findViewById(R.id.month_minus);
        month_minus.setOnClickListener(month_minus_listener);
        year_plus = (ImageButton) findViewById(R.id.year_plus);
        year_plus.setOnClickListener(year_plus_listener);
        year_display = (EditText) findViewById(R.id.year_display);
        year_display.addTextChangedListener(year_watcher);
        year_minus = (ImageButton) findViewById(R.id.year_minus);
        year_minus.setOnClickListener(year_minus_listener);
        initData(endisnow);
    }

    private ImageButton month_plus;
    private EditText month_display;
    private ImageButton month_minus;
    private ImageButton year_plus;
    private EditText year_display;
    private ImageButton year_minus;
    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11, so months[0] is 1月.
     */
    String[] months = new String[] { "1月", "2月", "3月", "4月", "5月", "6月", "7月",
            "8月", "9月", "10月", "11月", "12月" };

    private void initData(boolean endisnow) {
        cal = Calendar.getInstance();
        month_display.setText(months[cal.get(Calendar.MONTH)]);
        year_display.setText(String.valueOf(cal.get(Calendar.YEAR)));
        if (endisnow) {
            endYear = cal.get(Calendar.YEAR);
            endmonth = cal.get(Calendar.MONTH);
        }
        // LengthFilter(4) caps the year field at four characters, the only length that
        // year_watcher acts on.
        InputFilter[] filterArray_year = new InputFilter[1];
        filterArray_year[0] = new InputFilter.LengthFilter(4);
        year_display.setFilters(filterArray_year);
    }

    /**
     * Clamps only within endYear: with endmonth 2 and cal at month 9 of endYear, cal is set to
     * month 2 and 3月 is shown.
     */
    private void setmonthdisaly() {
        if (cal.get(Calendar.YEAR) == endYear) {
            if (cal.get(Calendar.MONTH) > endmonth) {
                cal.set(Calendar.MONTH, endmonth);
            }
        }
        month_display.setText(months[cal.get(Calendar.MONTH)]);

    }

    /**
     * Steps up only while below endYear; setText always runs and fires year_watcher, whose
     * setmonthdisaly pulls back a month that is past endmonth.
     */
    View.OnClickListener year_plus_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                year_display.requestFocus();
                if (cal.get(Calendar.YEAR) < endYear) {
                    cal.add(Calendar.YEAR, 1);
                }
                year_display.setText(String.valueOf(cal.get(Calendar.YEAR)));
            } catch (Exception e) {
            }
        }
    };
    View.OnClickListener year_minus_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                year_display.requestFocus();
                // At or below startYear this wraps to endYear instead of going lower, so 2000
                // jumps to endYear.
                if (cal.get(Calendar.YEAR) <= startYear) {
                    cal.set(Calendar.YEAR, endYear);
                } else {
                    cal.add(Calendar.YEAR, -1);
                }
                year_display.setText(String.valueOf(cal.get(Calendar.YEAR)));
            } catch (Exception e) {
            }
        }
    };
    View.OnClickListener month_plus_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // At endYear and endmonth the press does nothing; otherwise Calendar.add carries
                // month 11 over to month 0 of the next year, and both fields are rewritten.
                if (cal.get(Calendar.YEAR) == endYear
                        && cal.get(Calendar.MONTH) == endmonth) {
                } else {
                    cal.add(Calendar.MONTH, 1);
                    month_display.setText(months[cal.get(Calendar.MONTH)]);
                    year_display.setText(String.valueOf(cal.get(Calendar.YEAR)));
                }
            } catch (Exception e) {
            }
        }
    };
    View.OnClickListener month_minus_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Calendar.add carries month 0 back to month 11 of the previous year. Setting the
                // year text runs year_watcher, which raises a year below startYear back to
                // startYear.
                cal.add(Calendar.MONTH, -1);
                month_display.setText(months[cal.get(Calendar.MONTH)]);
                year_display.setText(String.valueOf(cal.get(Calendar.YEAR)));
            } catch (Exception e) {
            }
        }
    };
    TextWatcher year_watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Shorter text is ignored while typing. An out-of-range year is clamped and
                // written back; that replace fires this method again with the clamped text, which
                // then reaches the else branch and runs setmonthdisaly. A parse failure is
                // swallowed and leaves cal unchanged.
                if (s.toString().length() == 4) {
                    int year = Integer.parseInt(s.toString());
                    if (year > endYear) {
                        cal.set(Calendar.YEAR, endYear);
                        s.replace(0, s.length(), String.valueOf(endYear));
                    } else if (year < startYear) {
                        cal.set(Calendar.YEAR, startYear);
                        s.replace(0, s.length(), String.valueOf(startYear));
                    } else {
                        cal.set(Calendar.YEAR, year);
                        setmonthdisaly();
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    public interface DateWatcher {
        void onDateChanged(Calendar cal);
    }

    DateWatcher mDateWatcher = null;

    public MonthPickerDialog setDateWatcher(DateWatcher datewatcher) {
        this.mDateWatcher = datewatcher;
        return this;
    }

    /**
     * The positive button passes the dialog's own Calendar object, not a copy; both buttons then
     * dismiss. The neutral button gets no listener here.
     */
    private View.OnClickListener mButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == mPositiveButton) {
                if (mDateWatcher != null) {
                    mDateWatcher.onDateChanged(cal);
                }
            } else if (v == mNegativeButton) {

            }
            MonthPickerDialog.this.dismiss();
        }
    };
}
