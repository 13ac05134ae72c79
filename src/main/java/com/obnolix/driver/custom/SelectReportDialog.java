/*
 * Offers three report ranges: a chosen day, a week or a month. Each card is sized to the screen
 * width minus 40dp. The week and month cards report straight to the SelectedReportInterface with a
 * null date and states 2 and 3, then dismiss. The day card opens a date picker seeded from
 * mStartDate. onDateSet then writes the chosen date into that object and reports it with state 1.
 * mStartDate is the caller's own object, so the caller sees the picked date through the reference
 * it passed in.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.alirezaafkar.sundatepicker.DatePicker;
import com.alirezaafkar.sundatepicker.interfaces.DateSetListener;
import com.obnolix.driver.DataUtils.Date;
import com.obnolix.driver.R;

import java.util.Calendar;

public class SelectReportDialog extends Dialog implements DateSetListener {

    Context mContext;
    CardView dayCardView, weekCardView, monthCardView;
    SelectedReportInterface selectedReportInterface;
    FragmentActivity mActivity;
    /**
     * Holds the reference passed by the caller. It seeds the picker and is overwritten by
     * onDateSet.
     */
    private Date mStartDate;

    /**
     * Same conversion as elsewhere: dp times densityDpi / 160, so 40dp at 320 dpi is 80 px.
     */
    public int convertDpToPixel(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F));
    }

    public SelectReportDialog(Context context, SelectedReportInterface selectedReportInterface,
                              FragmentActivity mActivity, Date mStartDate) {
        super(context);
        mContext = context;
        this.mActivity = mActivity;

        this.mStartDate = mStartDate;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_report_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.selectedReportInterface = selectedReportInterface;

        dayCardView = (CardView) findViewById(R.id.dayCardView);
        weekCardView = (CardView) findViewById(R.id.weekCardView);
        monthCardView = (CardView) findViewById(R.id.monthCardView);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // All three cards get the same width, the screen width less 40dp.
        ViewGroup.LayoutParams dayCardCardParam = dayCardView.getLayoutParams();
        dayCardCardParam.width = width - convertDpToPixel(40);
        dayCardView.setLayoutParams(dayCardCardParam);
        ViewGroup.LayoutParams monthCardCardParam = monthCardView.getLayoutParams();
        monthCardCardParam.width = width - convertDpToPixel(40);
        monthCardView.setLayoutParams(monthCardCardParam);
        ViewGroup.LayoutParams weekCardCardParam = weekCardView.getLayoutParams();
        weekCardCardParam.width = width - convertDpToPixel(40);
        weekCardView.setLayoutParams(weekCardCardParam);

        setCancelable(true);

        // Tapping the day card does not dismiss this dialog. It stays open until onDateSet runs.
        dayCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar max = Calendar.getInstance();
                Calendar min = Calendar.getInstance();

                // The picker allows ten years either side of the current year, for example Y-10 to
                // Y+10.
                max.set(Calendar.YEAR, max.get(Calendar.YEAR) + 10);

                min.set(Calendar.YEAR, min.get(Calendar.YEAR) - 10);
                // This id is passed to the picker and returned in onDateSet, where it is ignored.
                int UNIQUE_ID = 1;
                DatePicker.Builder builder = new DatePicker.Builder()
                        .id(UNIQUE_ID)
                        .minDate(min)
                        .maxDate(max)
                        .setRetainInstance(true);


                // Pre-selects the date already held in mStartDate, passed as day, month, year.
                builder.date(mStartDate.getDay(), mStartDate.getMonth(), mStartDate.getYear());


                // This dialog is the DateSetListener, so a confirmed pick arrives in onDateSet.
                DatePicker picker = builder.build(SelectReportDialog.this);
                // Needs a FragmentActivity for the support fragment manager. The fragment tag is
                // empty.
                picker.show(mActivity.getSupportFragmentManager(), "");

            }
        });

        weekCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedReportInterface.getSelectedReportDate(null, 2);
                dismiss();
            }
        });

        monthCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedReportInterface.getSelectedReportDate(null, 3);
                dismiss();
            }
        });

    }

    /**
     * Only the year, month and day ints are used. The nullable Calendar and the id are ignored.
     */
    @Override
    public void onDateSet(int id, @Nullable Calendar calendar, int startYear, int startMonthOfYear, int startDayOfMonth) {
        mStartDate.setDate(startYear, startMonthOfYear, startDayOfMonth);


        selectedReportInterface.getSelectedReportDate(mStartDate, 1);
        dismiss();
    }

    /**
     * reportState is 1 for a single day with its date, and 2 for week or 3 for month with a null
     * date.
     */
    public interface SelectedReportInterface {
        public void getSelectedReportDate(Date date,
                                          int reportState);
    }
}
