package app.concurrent;

import java.util.concurrent.Executor;

/**
     * A java.util.concurrent.Executor that runs each task directly in the calling thread
     */
    final class DirectExecutor implements Executor {
        /**
         * Private constructor, so the shared INSTANCE is the only instance.
         */
        public static final DirectExecutor INSTANCE = new DirectExecutor();

        private DirectExecutor() {
        }

        @Override
        public void execute(Runnable r) {
            // Runs synchronously, so any exception from the task reaches the caller of execute.
            r.run();
        }
    }
