/*
 * Names five integration states: INITIATED, IN_PROGRESS, COMPLETED, FAILED and DELETED.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.enums;

public enum IntegrationStatusEnum {

    INITIATED,
    IN_PROGRESS,
    COMPLETED,
    FAILED,
    DELETED

}
