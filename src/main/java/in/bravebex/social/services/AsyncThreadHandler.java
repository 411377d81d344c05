/*
 * Base for handlers that run work on a shared ExecutorService: execute hands a Runnable to the
 * executor, and drops it silently when the executor is null, shut down or terminated.
 */
package in.bravebex.social.services;

import in.bravebex.common.services.IHostedHandler;

import java.util.concurrent.ExecutorService;

public abstract class AsyncThreadHandler implements IHostedHandler
{

    protected String name = null;
    protected ExecutorService executor;

    protected AsyncThreadHandler(ExecutorService executor)
    {
        this.executor = executor;
    }

    protected void execute(Runnable runnable)
    {
        if(executor != null && !executor.isShutdown() && !executor.isTerminated())
        {
            executor.execute(runnable);
        }
    }
}
