/*
 * Runs the given Runnables one after another on the calling thread and stops as soon as the
 * subclass's next() returns false.
 */
package com.minonix.iportal.service;

public abstract class AsyncChain {
    static class ChainContext {
    }

    protected ChainContext context = new ChainContext();

    public void invokeChain(Runnable... runnables) {
        for(Runnable runnable:runnables) {
            runnable.run();
            if(!next()) return;
        }

    }

    // return true: invoke next Runnable
    public abstract boolean next();
}
