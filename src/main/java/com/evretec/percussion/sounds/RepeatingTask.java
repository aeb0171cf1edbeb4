/*
 * Wraps one Runnable, set once by the constructor and never replaced.
 */
package com.evretec.percussion.sounds;

/**
 * Holds a task meant to run again and again, such as the screen's blinking of the time text.
 * The app only builds it with its task and never starts it, so it keeps the task and nothing more.
 */
public class RepeatingTask {

    private final Runnable task;

    public RepeatingTask(Runnable task) {
        this.task = task;
    }
}
