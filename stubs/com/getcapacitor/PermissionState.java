package com.getcapacitor;

/** Stand-in for Capacitor's permission state of an alias. */
public enum PermissionState {
    GRANTED,
    PROMPT
}
