/*
 * Contract for recording an analytics event by key, optionally with one content string.
 */
package cn.alderio.kingcompass.statistics;

/**
 * Description: 统计事件接口
 */

public interface StatisticsService {
    /* 待输入参数key */
    /* 传递内容content */
    void logEvent(String key);
    void logEventWithContent(String key, String content);
}
