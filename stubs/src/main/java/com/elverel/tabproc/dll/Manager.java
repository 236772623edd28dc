package com.elverel.tabproc.dll;

/**
 * Replacement for the process spawner's manager, which the processes it creates belong to.
 */
public class Manager {
}
