package com.raldero.timeweave;

/**
 * Runs one of two MainActivity actions with a string argument, selected by mode.
 */
public final class MainActivityRunnable implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public final String argument;

    public MainActivityRunnable(final MainActivity activity, final String argument, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Mode 0 runs evaluateNow. Every other value, including unknown modes, runs
        // evaluateLater.
        switch (mode) {
            case 0:
                activity.evaluateNow(argument);
                break;
            default:
                activity.evaluateLater(argument);
                break;
        }
    }
}
