/*
 * Severity levels for BuletoothTool.setLogLevel, ordered from least to most severe.
 */
package com.altanex.bluetooth;

public enum LOG_LEVEL {
    DEBUG,INFO,WARN,ERROR
}
