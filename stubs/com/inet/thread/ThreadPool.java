/*
 * Stand-in for the server's com.inet.thread.ThreadPool: runs each task on a thread of its own.
 */
package com.inet.thread;

/**
 * Runs tasks on other threads.
 */
public class ThreadPool {

    /**
     * @param task the task
     * @param session the session of the task
     */
    public void startSubThread( Runnable task, BaseRunnableSession session ) {
        new Thread( task ).start();
    }

    /**
     * @param task the task
     * @param session the session of the task
     */
    public void startMainThread( Runnable task, BaseRunnableSession session ) {
        startSubThread( task, session );
    }
}
