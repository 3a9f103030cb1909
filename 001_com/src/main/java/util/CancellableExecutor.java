/*
 * Wraps another executor so that tasks stop running once shutdown has been called.
 */
package util;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An executor that drops task upon shutdown
 */
public class CancellableExecutor implements Executor {
  private final Executor delegate;
  private final AtomicBoolean closed = new AtomicBoolean();

  public CancellableExecutor(@NonNull Executor executor) {
    delegate = executor;
  }

  @Override public void execute(@NonNull Runnable command) {
    if (closed.get()) {
      return;
    }

    // The flag is checked again when the task runs, so tasks queued in the delegate before
    // shutdown are skipped; a task that is already running is not interrupted.
    delegate.execute(
        () -> {
          if (closed.get()) {
            return;
          }
          command.run();
        });
  }

  public void shutdown() {
    closed.set(true);
  }
}
