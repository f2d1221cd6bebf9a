package com.dravivo.logging;

/** Declared from the least to the most severe; clients read levels by ordinal in this order. */
public enum LogLevel {
    TRACE, DEBUG, INFO, WARNING, ERROR, CRITICAL
}
