/*
 * Forwards analytics events to Firebase Analytics and logs each one to Logcat first. The interface
 * methods pass the ApplicationHolder context to the Internal variants. Those variants ignore that
 * context and use the analytics instance fetched once in the constructor.
 */
package cn.alderio.kingcompass.statistics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.alderio.kingcompass.ApplicationHolder;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Description: Firebase统计服务实现类
 */

public class FirebaseStatisticsService implements StatisticsService {
    private FirebaseAnalytics analytics;
    public FirebaseStatisticsService(Context context){
        //Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);
    }
    @Override
    public void logEvent(String key) {
        logEventInternal(ApplicationHolder.getContext(), key);
    }
    public void logEventInternal(Context context, String key) {
        Log.d("IStatisticsSvc", "key："+key);
        analytics.logEvent(key, null);
    }


    @Override
    public void logEventWithContent(String key, String content) {
        logEventWithContentInternal(ApplicationHolder.getContext(),key,content);
    }
    public void logEventWithContentInternal(Context context, String key, String content){
        Log.d("IStatisticsSvc", "key: "+key +", content: "+content);
        Bundle params =new Bundle();
        // The content travels as one string parameter under the key content, while plain events
        // pass null and so carry no parameters.
        params.putString("content", content);
        analytics.logEvent(key, params);
    }
}
