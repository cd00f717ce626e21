package com.zaltaza.camera.smile.utils;

/**
 * Placeholder for running a task at most once during a period: MainActivity only declares a field of it.
 */
public class SingleExecutionDuringPeriod {
}
