/*
 * Stand-in for the maker's async operation configuration service type: names the job topic that
 * an operation is queued on.
 */
package com.adobe.granite.jobs.async;

import java.util.Map;

public interface AsyncOperationConfigProviderService {
    String getTopicName();

    String getOperationName();

    String getOperationTitle();

    String getOperationIcon();

    boolean canDoAsync(Map<String, Object> inputConfMap);

    boolean isInboxNotificationEnabled();

    boolean isPopupNotificationEnabled();
}
