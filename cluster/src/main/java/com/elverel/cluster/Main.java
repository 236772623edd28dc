package com.elverel.cluster;

import com.elverel.cluster.config.AppConfig;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the cluster controller service with the settings file named by -Dapp.config, and runs
 * it until the process is stopped.
 */
public final class Main
{
    private Main() {}

    public static void main(String[] args) throws InterruptedException
    {
        new AnnotationConfigApplicationContext(AppConfig.class).registerShutdownHook();
        Thread.currentThread().join();
    }
}
