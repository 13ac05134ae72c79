/*
 * Shows a list that ListDialogAdapter builds from a TypedArray, inside a transparent card 20dp
 * narrower than the screen whose content slides in from the left. Row taps and dismissal are
 * reported to an optional selectedListInterface. The shouldRevokeinterfaceDismiss flag lets a
 * caller skip the dismissal callback for a single dismiss.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnolix.driver.R;
import com.obnolix.driver.adapter.ListDialogAdapter;

public class ListDialog extends Dialog {

    selectedListInterface dialogInterface;
    ListDialogAdapter listDialogAdapter;
    ListView listView;
    CardView parentCardView;
    /**
     * Read and then reset to true in dismiss, so setting it to false suppresses dialogDismissed
     * only for the next dismissal.
     */
    public boolean shouldRevokeinterfaceDismiss=true;
    Context context;
    public ListDialog(Context _context ,TypedArray items){
        super(_context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_dialog);
        listDialogAdapter=new ListDialogAdapter(_context,items);
        listView=(ListView)findViewById(R.id.list);
        context=_context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         // The style applies to the window itself, while the next line animates the content view
         // with slide_in_left.
         getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
          ((ViewGroup)getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));


        parentCardView=(CardView)findViewById(R.id.parentCardView);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        ViewGroup.LayoutParams params = parentCardView.getLayoutParams();
        params.width = (screenWidth - convertDpToPixel(20));
        parentCardView.setLayoutParams(params);
        setCancelable(true);
        listView.setAdapter(listDialogAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter's row id, not the position. The two differ unless
                // ListDialogAdapter returns the position from getItemId.
                if (dialogInterface!=null)
                    dialogInterface.selectedRow(id);
            }
        });
    }
    public int convertDpToPixel(float dp){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }


    public void setSelectedListInterface(selectedListInterface listInterface){
        dialogInterface=listInterface;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The callback runs only after super.dismiss, and only when the flag is true and a
        // listener is set.
        if(shouldRevokeinterfaceDismiss && dialogInterface!=null)
            dialogInterface.dialogDismissed();
        // Reset on every dismiss, even when no listener is set.
        shouldRevokeinterfaceDismiss=true;
    }

    public interface selectedListInterface{
        void selectedRow(long id);
        void dialogDismissed();
    }

}
