package cn.alderio.kingcompass.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class MarketUtils {
    /**
     * Open Google Play app market.
     *
     * @param context context used to start the activity
     * @param appId   package name of the app to show
     */
    public static void openMarket(Context context, String appId) {
        try {
            String url = "market://details?id=" + appId;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.GET_META_DATA);
            // prefer the Play Store app if it is installed
            for (ResolveInfo info : list
            ) {
                if ("com.android.vending".equals(info.activityInfo.packageName)) {
                    i.setPackage("com.android.vending");
                    break;
                }
            }

            // Throws if no app handles the link, or if the context cannot start activities without
            // FLAG_ACTIVITY_NEW_TASK. Both cases end in the browser fallback below.
            context.startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
            openUrl(context, "https://play.google.com/store/apps/details?id=" + appId);
        }
    }

    /**
     * Open default browser
     *
     * @param context context used to start the activity
     * @param url     address to open
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Any failure, such as no browser installed, is only printed. The caller gets no
            // signal.
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
