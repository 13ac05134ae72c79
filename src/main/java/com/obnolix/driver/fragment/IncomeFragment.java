/*
 * Shows a driver's income as a bar chart, followed by one row per non-zero bar and a total row,
 * for one of three report kinds numbered 1 (hourly labels, one day), 2 (daily labels) and 3
 * (monthly labels). On creation it shows today's Shamsi date and requests kind 1 for that date,
 * converted to a dash-separated Gregorian date. Later requests start from the filter dialog, which
 * reports back through getSelectedReportDate. HttpHandler passes each reply to getHttpResponse
 * with the kind as its tag; that method turns the JSON array into bar entries and labels, and
 * showChart draws them and rebuilds bottomLayout through addReport. mStartDate carries the last
 * chosen date into the next dialog.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.ChangeDate;
import com.obnolix.driver.DataUtils.Date;
import com.obnolix.driver.DataUtils.FontFitTextView;
import com.obnolix.driver.DataUtils.ShamsiCalender;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.custom.SelectReportDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeFragment extends Fragment implements View.OnClickListener,
        HttpHandler.HttpResponseInterface, SelectReportDialog.SelectedReportInterface {

    private View view;
    LinearLayout filterButton;
    FontFitTextView selectedDateTxt;
    SpinKitView chartLoading;
    BarChart barChart;
    LinearLayout bottomLayout;
    ImageView menuImg, callToSupport;
    /**
     * Host callbacks for the menu and support icons, assigned in onAttach only when the activity
     * implements IncomeInterface; otherwise it stays null.
     */
    IncomeInterface incomeInterface;
    HttpHandler httpHandler;
    /**
     * Passed to SelectReportDialog so it opens on the previous choice; replaced in
     * getSelectedReportDate whenever a non-null date comes back.
     */
    Date mStartDate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement IncomeInterface throws ClassCastException here; it is
        // caught so that attaching still completes.
        try {
            incomeInterface = (IncomeInterface) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.view = inflater.inflate(R.layout.income_fragment, container, false);
        // This fragment is the response interface, so every reply arrives in getHttpResponse or
        // getNullHttpResponse.
        httpHandler = new HttpHandler(getActivity(), this);

        filterButton = (LinearLayout) view.findViewById(R.id.filterButton);
        selectedDateTxt = (FontFitTextView) view.findViewById(R.id.selectedDateTxt);
        chartLoading = (SpinKitView) view.findViewById(R.id.chartLoading);
        barChart = (BarChart) view.findViewById(R.id.chart);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);
        menuImg = (ImageView) view.findViewById(R.id.menuImg);
        callToSupport = (ImageView) view.findViewById(R.id.callToSupport);

        mStartDate = new Date();

        filterButton.setOnClickListener(this);
        menuImg.setOnClickListener(this);
        callToSupport.setOnClickListener(this);

        // ShamsiCalender returns a slash-separated year/month/day string, which is the format
        // getGeorgianDate splits on "/".
        String persianDate = new ShamsiCalender().today();
        selectedDateTxt.setText(persianDate);

        // The spinner stays visible until getHttpResponse or getNullHttpResponse hides it.
        chartLoading.setVisibility(View.VISIBLE);
        httpHandler.getIncomeReport(1, getGeorgianDate(persianDate));

        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
        // A JSONException from changeView is only logged, so the view is still returned.
        try {
            app.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        app.showIntro(filterButton, "filter_intro", getString(R.string.filter_intro_header_str),
                getString(R.string.filter_intro_str), getActivity());

        return view;
    }

    /**
     * Splits a "year/month/day" Shamsi string into three integers, converts them with
     * ChangeDate.PersianToGregorian and changes the slashes in ChangeDate's text to dashes, so a
     * result printed as "a/b/c" is returned as "a-b-c". A null input returns "". Input with fewer
     * than three parts, or a non-numeric part, throws.
     */
    String getGeorgianDate(String pDate) {
        String result = "";
        if (pDate == null) {
            return result;
        }

        String[] temp = pDate.split("/");
        ChangeDate obj = new ChangeDate();
        obj.PersianToGregorian(Integer.valueOf(temp[0]), Integer.valueOf(temp[1]), Integer.valueOf(temp[2]));
        result = obj.toString();
        result = result.replace("/", "-");
        return result;
    }

    /**
     * Reverse of getGeorgianDate: it splits a dash-separated Gregorian date and returns
     * ChangeDate's text unchanged. Case 3 of getHttpResponse relies on that text using "/" and on
     * the month being its second part.
     */
    String getPersianDate(String gDate) {
        String result = "";
        if (gDate == null) {
            return result;
        }

        String[] temp = gDate.split("-");
        ChangeDate obj = new ChangeDate();
        obj.GregorianToPersian(Integer.valueOf(temp[0]), Integer.valueOf(temp[1]), Integer.valueOf(temp[2]));
        result = obj.toString();
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filterButton:
                // The dialog's choice returns through getSelectedReportDate, which issues the next
                // request.
                new SelectReportDialog(getActivity(), this, getActivity(), mStartDate).show();
                break;
            case R.id.menuImg:
                incomeInterface.openRightSlideMenu();
                break;
            case R.id.callToSupport:
                incomeInterface.callToSupport();
                break;
        }
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        // Replies that arrive after the fragment has been detached are dropped, because getString
        // and the views need an attached fragment.
        if (!isAdded())
            return;
        chartLoading.setVisibility(View.GONE);

        try {
            JSONArray data = new JSONArray(response);
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();

            // The tag is the report kind given to getIncomeReport. A kind other than 1 to 3 leaves
            // the chart and the list untouched.
            int tagInt = Integer.parseInt(tag);
            switch (tagInt) {
                case 1:
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        // The income value arrives as a string. Each bar's x index is its position
                        // in the array, which lines it up with the label at the same index.
                        BarEntry entry = new BarEntry(Float.parseFloat(obj.getString("income")), i);
                        entries.add(entry);
                        // Takes the hour from the time part after the space. For example, "...
                        // 14:00:00" gives "14". Only the first label gets the hour word appended;
                        // showChart strips it off again.
                        String desc = obj.getString("date").split(" ")[1].split(":")[0];
                        if (i == 0) {
                            desc += " " + getString(R.string.hour);
                        }
                        labels.add(desc);
                    }
                    showChart(entries, labels, tagInt);

                    break;
                case 2:
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        BarEntry entry = new BarEntry(Float.parseFloat(obj.getString("income")), i);
                        entries.add(entry);
                        // The date part before the space is converted to a Shamsi label.
                        labels.add(getPersianDate(obj.getString("date").split(" ")[0]));
                    }

                    showChart(entries, labels, tagInt);
                    break;
                case 3:
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        BarEntry entry = new BarEntry(Float.parseFloat(obj.getString("income")), i);
                        entries.add(entry);

                        String gDate = obj.getString("date").split(" ")[0];
                        String pDate = "";

                        // The last element is treated as the current month and gets the fixed
                        // current-month label instead of a month name.
                        if (i == data.length() - 1) {
                            pDate = getString(R.string.current_month_str);
                        } else {
                            // The date is in year-month form, so "-01" supplies the day that
                            // getPersianDate needs. If the converted text is "1399/4/10", then
                            // months[4] becomes the label.
                            gDate += "-01";     // first day of the month
                            pDate = getPersianDate(gDate);
                            pDate = months[Integer.parseInt(pDate.split("/")[1])];
                        }

                        labels.add(pDate);
                    }

                    showChart(entries, labels, tagInt);
                    break;
            }

        } catch (JSONException e) {
            // Malformed JSON shows a server-error toast and leaves the previous chart and rows in
            // place.
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * pos is the report kind. It sets the value text size (8 for kind 1, 10 otherwise) and picks
     * how the rows below the chart are titled.
     */
    void showChart(ArrayList<BarEntry> entries, ArrayList<String> labels, int pos) {
        BarDataSet dataSet = new BarDataSet(entries, getString(R.string.income));
        BarData barData = new BarData(labels, dataSet);
        barData.setValueTextSize(pos == 1 ? 8f : 10f);
        barData.setValueTypeface(Typeface.createFromAsset
                (getActivity().getApplicationContext().getAssets(), "fonts/IRANSansMobile(FaNum).ttf"));

        barChart.setData(barData); // set the data and list of lables into chart
        barChart.setDescription(null);
        dataSet.setColors(ColorTemplate.JOYFUL_COLORS);
        barChart.animateY(500);
        barChart.getXAxis().setTextSize(9f);
        barChart.getXAxis().setTypeface(Typeface.createFromAsset
                (getActivity().getApplicationContext().getAssets(), "fonts/IRANSansMobile(FaNum).ttf"));

        // Every case clears bottomLayout first, then adds a row for each bar above zero and a
        // final highlighted total row, so repeated responses never stack rows.
        switch (pos) {
            case 1: // daily
                bottomLayout.removeAllViews();
                int dailyTotal = 0;
                for (int i = 0; i < entries.size(); i++) {
                    BarEntry entry = entries.get(i);
                    if (entry.getVal() > 0) {
                        String label = labels.get(i);
                        if (i == 0) {
                            // Removes the hour word that getHttpResponse added to the first label,
                            // so the title built below does not contain it twice.
                            label = label.replace(getActivity().getString(R.string.hour), "");
                        }

                        String title = getActivity().getString(R.string.hour) + " " + label +
                                " " + getActivity().getString(R.string.income);
                        String subTitle = (int) entry.getVal() + " " + getActivity().getString(R.string.toman_str);

                        addReport(title, subTitle, false);
                        // Each value is truncated to int before it is added. For example, 1200.7
                        // and 300.5 sum to 1500.
                        dailyTotal += (int) entry.getVal();
                    }

                }
                addReport(getString(R.string.total_income_str), dailyTotal + " " + getString(R.string.toman_str), true);
                break;
            case 2:
                bottomLayout.removeAllViews();
                int weekTotal = 0;
                for (int i = 0; i < entries.size(); i++) {
                    BarEntry entry = entries.get(i);
                    if (entry.getVal() > 0) {
                        String label = labels.get(i);
                        String title = getActivity().getString(R.string.income) + " " +
                                getActivity().getString(R.string.date_str) + " " + label;
                        String subTitle = (int) entry.getVal() + " " + getActivity().getString(R.string.toman_str);
                        addReport(title, subTitle, false);
                        weekTotal += (int) entry.getVal();
                    }
                }
                addReport(getString(R.string.total_income_str), weekTotal + " " + getString(R.string.toman_str), true);
                break;
            case 3: // monthly
                bottomLayout.removeAllViews();
                int monthTotal = 0;
                for (int i = 0; i < entries.size(); i++) {
                    BarEntry entry = entries.get(i);
                    if (entry.getVal() > 0) {
                        String label = labels.get(i);
                        // The last bar is titled as the current month, matching the label choice
                        // in getHttpResponse.
                        String title = i == entries.size() - 1 ?
                                getActivity().getString(R.string.current_month_str) : label + " " + getActivity().getString(R.string.month_str);
                        addReport(getActivity().getString(R.string.income) + " " + title,
                                (int) entry.getVal() + " " + getActivity().getString(R.string.toman_str), false);
                        monthTotal += (int) entry.getVal();
                    }
                }
                addReport(getString(R.string.total_income_str), monthTotal + " " + getString(R.string.toman_str), true);
                break;
        }
    }

    /**
     * Inflates one row into bottomLayout. The total row (lastReport) gets a colored title and
     * value and no separator, because it is always added last.
     */
    void addReport(String header, String value, boolean lastReport) {
        View view = getLayoutInflater().inflate(R.layout.income_child_layout, null);
        TextView title = (TextView) view.findViewById(R.id.titleTxt);
        TextView valueTxt = (TextView) view.findViewById(R.id.valuetxt);
        View seperatorView = view.findViewById(R.id.seperatorView);

        title.setText(header);
        valueTxt.setText(value);
        if (lastReport) {
            title.setTextColor(Color.parseColor("#19647e"));
            valueTxt.setTextColor(Color.parseColor("#19647e"));
        }
        seperatorView.setVisibility(lastReport ? View.GONE : View.VISIBLE);
        bottomLayout.addView(view);
    }

    @Override
    public void getNullHttpResponse(String tag) {
        if (!isAdded())
            return;

        // No response at all: the spinner is hidden and a check-internet toast is shown, with no
        // retry.
        chartLoading.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void getSelectedReportDate(com.obnolix.driver.DataUtils.Date date, int pos) {
        if (date != null) {
            mStartDate = date;
            String persianDate = date.getDate().split(" ")[0];
            selectedDateTxt.setText(persianDate);
        }

        String persianDate = new ShamsiCalender().today();

        chartLoading.setVisibility(View.VISIBLE);
        switch (pos) {
            case 1:
                httpHandler.getIncomeReport(1, date.getDate().split(" ")[1].replace("(", "").replace(")", ""));
                break;
            case 2:
                httpHandler.getIncomeReport(2, getGeorgianDate(persianDate));
                break;
            case 3:
                httpHandler.getIncomeReport(3, getGeorgianDate(persianDate));
                break;
        }
    }

    /**
     * Month names indexed by Shamsi month number 1 to 12; slot 0 is empty so that the parsed month
     * can be used directly as the index.
     */
    private String[] months = new String[]{"", "فروردین", "اردیبهشت", "خرداد",
            "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    // interface

    public interface IncomeInterface {
        /**
         * Called when the menu icon is tapped.
         */
        void openRightSlideMenu();

        void callToSupport();
    }

    /**
     * Re-reads the filter label from resources after a language change. It does nothing while the
     * fragment is not added.
     */
    public void changedLang() {
        if (!isAdded()) return;
        TextView filterTxt = (TextView) view.findViewById(R.id.filterTxt);
        filterTxt.setText(getString(R.string.filter));
    }
}
