// Stand-in for the host platform: a named thread pool. The request context reads the settings live, so a
// task sees the caller's context on any thread; the passed context is not copied.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        return executor.submit(task);
    }
}
