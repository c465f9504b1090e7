package com.samsung.sdraw;

/** Takes the resource policy and the monitor that limit memory-hungry work. */
interface ResourceAware {
    void setResourcePolicy(SystemResourceMonitor.MainResource policy);

    void setResourceMonitor(SystemResourceMonitor monitor);
}
