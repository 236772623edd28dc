package com.elverel.tabproc.dll;

import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Replacement for the process spawner's task parser: reads the "key: value" lines of a task.
 */
public final class Task {
    private Task() {
    }

    public static DescriptionPtr ParseDescription(String taskYml) {
        Map<String, Object> parsed = new Yaml().load(taskYml);
        Map<String, String> settings = new HashMap<>();
        parsed.forEach((key, value) -> settings.put(key, value == null ? null : value.toString()));
        return new DescriptionPtr(settings);
    }
}
