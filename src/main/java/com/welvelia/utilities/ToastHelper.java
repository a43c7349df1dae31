/*
 * Shows a toast built from a custom layout, placed at the vertical center of the screen and
 * shifted vertically by an offset given in dp. The resource and text variants all end in
 * showToastWithDuration, which inflates the layout, sets the text, converts the offset to pixels
 * and shows the toast. showToast and showToastText use the long duration.
 */
package com.welvelia.utilities;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.edgellhtf.R;

public class ToastHelper
{
    public static void showToast(Activity activity, int resId, int dp)
    {
        Resources res = activity.getResources();
        showToastText(activity, res.getString(resId), dp);
    }

    public static void showToastText(Activity activity, String text, int dp)
    {
        showToastWithDuration(activity, text, dp, Toast.LENGTH_LONG);
    }
    
    public static void showToastWithDuration(Activity activity, String text, int dp, int duration)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The toast_layout_root view is looked up in the current activity and passed to the
        // inflater as the parent.
        View layout = inflater.inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        TextView txt = (TextView) layout.findViewById(R.id.toastText);
        txt.setText(text);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setView(layout);
        int Xpos = 0;
        // ScreenDims.dp2px converts the offset, so dp 0 keeps the toast exactly at the vertical
        // center; the X offset is always 0.
        int Ypos = ScreenDims.dp2px(dp);
        toast.setGravity(Gravity.CENTER_VERTICAL, Xpos, Ypos);
        toast.setDuration(duration);
        toast.show();
    }
    
    /**
     * Launch a show short toast method. (Calls showToastWithDuration with
     * Toast.LENGTH_SHORT)
     */
    public static void showShortToast(Activity activity, int resId, int dp)
    {
        Resources res = activity.getResources();
        String text = res.getString(resId);
        int duration = Toast.LENGTH_SHORT;
        
        showToastWithDuration(activity, text, dp, duration);
    }
}
