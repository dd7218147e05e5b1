/*
 * Single entry point for recording analytics events: an eagerly created singleton that forwards
 * each call to a StatisticsService. That service is the Firebase one, built from the
 * ApplicationHolder context when the class loads. Calls are dropped silently while service is
 * null.
 */
package cn.alderio.kingcompass.statistics;

import cn.alderio.kingcompass.ApplicationHolder;

/**
 * Description: 统计定制管理类,打点时使用此服务
 */

public class StatisticsManager implements StatisticsService {

    /* 单例对象 */
    private static final StatisticsManager instance = new StatisticsManager();

    /* 初始化统计服务定制 */
    private StatisticsService service = new FirebaseStatisticsService(ApplicationHolder.getContext());

    public static StatisticsManager getInstance(){
        return instance;
    }

    private StatisticsManager(){ }

    @Override
    public void logEvent(String key) {
        if (service != null){
            service.logEvent(key);
        }
    }

    @Override
    public void logEventWithContent(String key, String content) {
        if (service != null){
            service.logEventWithContent(key, content);
        }
    }

}
