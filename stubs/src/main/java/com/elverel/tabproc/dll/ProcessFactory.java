package com.elverel.tabproc.dll;

/**
 * Replacement for the process spawner's factory.
 */
public final class ProcessFactory {
    private ProcessFactory() {
    }

    public static Process Create(Manager manager, DescriptionPtr description) {
        return new Process(description);
    }
}
