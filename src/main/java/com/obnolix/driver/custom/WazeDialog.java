/*
 * Shows a dialog with up to three cards, one for a source and one or two for destinations, each of
 * which opens a chooser of navigation apps for its coordinate string. Each card's width is set to
 * the screen width minus 40 dp. The destination cards are blocked while the driver is in a transit
 * whose status is 1. openNavigator builds view intents for three URI forms, keeps one intent per
 * installed handler package and passes them to a chooser.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.R;

import java.util.ArrayList;
import java.util.List;

public class WazeDialog extends Dialog {

    Context context;
    CardView srcCardView, dstCardView, dst2CardView;


    /**
     * Converts using the system display density, where 160 dpi means 1 dp equals 1 px. Example: 40
     * dp at 480 dpi gives 40 × 3 = 120 px, rounded to the nearest pixel.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / 160f));

    }

    public WazeDialog(final Context context, final String src, final String dst, final String dst2, final boolean isInTrans) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.waze_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dst2CardView = (CardView) findViewById(R.id.dst2CardView);
        dstCardView = (CardView) findViewById(R.id.dstCardView);
        srcCardView = (CardView) findViewById(R.id.srcCardView);
        Display mdisp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point mdispSize = new Point();
        mdisp.getSize(mdispSize);
        // Full display width in pixels. Each card becomes this width minus 40 dp; for example,
        // 1080 − 120 = 960 px at 480 dpi.
        int maxX = mdispSize.x;


        ViewGroup.LayoutParams params = srcCardView.getLayoutParams();
        params.width = maxX - convertDpToPixel(40);
        srcCardView.setLayoutParams(params);

        params = dstCardView.getLayoutParams();
        params.width = maxX - convertDpToPixel(40);
        dstCardView.setLayoutParams(params);

        params = dst2CardView.getLayoutParams();
        params.width = maxX - convertDpToPixel(40);
        dst2CardView.setLayoutParams(params);
        setCancelable(true);
        // The second destination is hidden when it is empty or a zero coordinate written with a
        // dot or a comma. dst2 must not be null, because equals is called on it.
        if (dst2.equals("") || dst2.equals("0.0") || dst2.equals("0,0"))
            dst2CardView.setVisibility(View.GONE);
        else
            dst2CardView.setVisibility(View.VISIBLE);

        srcCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavigator(src);
                // dismiss follows openNavigator, so the dialog closes even when no app matched and
                // no chooser appeared.
                dismiss();
            }
        });
        dstCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a transit with status 1, destination navigation is refused and this dialog
                // stays open behind an information dialog.
                if (isInTrans && Driver.TTransitInfo.status == 1) {
                    CustomInformationDialog informationDialog = new CustomInformationDialog(context, context.getString(R.string.isdisable_before_geton_passnger));
                    informationDialog.setCancelable(true);
                    informationDialog.show();
                    return;
                }
                openNavigator(dst);
                dismiss();
            }
        });
        dst2CardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInTrans && Driver.TTransitInfo.status == 1) {
                    CustomInformationDialog informationDialog = new CustomInformationDialog(context, context.getString(R.string.isdisable_before_geton_passnger));
                    informationDialog.setCancelable(true);
                    informationDialog.show();
                    return;
                }
                openNavigator(dst2);
                dismiss();
            }
        });
    }

    void openNavigator(String latlng) {
        // Three URI forms of the same latitude,longitude string, queried in this order. The first
        // URI a package handles is the one that package is given.
        String[] urinavi = new String[]{"waze://" + "?ll=" + latlng + "&navigate=yes", "google.navigation:q=" + latlng, "geo:" + latlng + "?q=" + latlng};
        List<Intent> intentList = new ArrayList<>();
        List<String> packageNameList = new ArrayList<>();
        for (int j = 0; j < urinavi.length; j++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urinavi[j]));
            List<ResolveInfo> res = context.getPackageManager().queryIntentActivities(intent, 0);
            if (!res.isEmpty()) {
                for (ResolveInfo info : res) {
                    String packageName = info.activityInfo.packageName;
                    // Two packages are skipped. One is skipped for every URI. The other is skipped
                    // only for the first URI, so it can still be listed through a later one.
                    if (packageName.toLowerCase().equals("cab.snapp.passenger") || (j == 0 && packageName.equals("org.rajman.neshan.traffic.tehran.navigator")))
                        continue;
                    // A package already added through an earlier URI or activity is not added
                    // again, so each app appears once in the chooser.
                    boolean founded = false;
                    for (String name : packageNameList) {
                        if (name.equals(packageName)) {
                            founded = true;
                            break;
                        }
                    }
                    if (!founded) {
                        Intent appIntent = new Intent();
                        // Setting both the component and the package makes each entry open exactly
                        // the activity that resolved the query.
                        appIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        appIntent.setAction(Intent.ACTION_VIEW);
                        appIntent.setData(Uri.parse(urinavi[j]));
                        appIntent.setPackage(packageName);
                        intentList.add(appIntent);
                        packageNameList.add(packageName);
                    }
                }
            }
        }
        if (!intentList.isEmpty()) {
            // The first intent becomes the chooser's main target and the rest are passed as
            // EXTRA_INITIAL_INTENTS. With no handlers at all, nothing is started.
            Intent chooser = Intent.createChooser(intentList.remove(0), context.getString(R.string.choose_ypur_nav_app));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
            context.startActivity(chooser);
        }
    }

}
