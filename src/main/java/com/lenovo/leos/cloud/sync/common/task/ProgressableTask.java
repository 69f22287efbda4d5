/*
 * Joins the progress contract with Task, so holders can observe and cancel one object.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface ProgressableTask extends Progressable,Task{

}
