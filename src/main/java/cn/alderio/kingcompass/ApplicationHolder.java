/*
 * Keeps the application context in a static field, so code without its own Context can reach it
 * once initialize has run.
 */
package cn.alderio.kingcompass;

import android.app.Application;
import android.content.Context;

public class ApplicationHolder {

    private static Application application;

    public static void initialize(Context context) {
        application = (Application) context.getApplicationContext();
    }

    public static Context getContext() {
        return application;
    }
}
