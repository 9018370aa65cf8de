/*
 * Stand-in for the server's com.inet.thread.BaseRunnableSession: the session that a pooled thread runs in.
 */
package com.inet.thread;

/**
 * Session of a thread of the {@link ThreadPool}.
 */
public class BaseRunnableSession {
}
