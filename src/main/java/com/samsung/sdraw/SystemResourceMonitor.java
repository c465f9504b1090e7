package com.samsung.sdraw;

/**
 * Watches the heap and tells the library which resource limits its work: plenty of memory
 * (Memory), little left (NotEnoughMemory, NotEnoughResources) or none (OutOfMemory).
 */
class SystemResourceMonitor {
    enum MainResource {
        Memory, Storage, NotEnoughMemory, NotEnoughResources, OutOfMemory
    }

    /** Free heap below which grouping, clearing with history and fills are refused. */
    static final long LOW_MEMORY = 8L * 1024 * 1024;
    /** Free heap below which no new object is taken. */
    static final long CRITICAL_MEMORY = 2L * 1024 * 1024;

    private MainResource mainResource = MainResource.Memory;
    private long freeMemory;

    SystemResourceMonitor() {
        check();
    }

    private static long availableHeap() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    /** Measures the free heap and updates the main resource. */
    MainResource check() {
        freeMemory = availableHeap();
        if (freeMemory < CRITICAL_MEMORY) {
            mainResource = MainResource.NotEnoughResources;
        } else if (freeMemory < LOW_MEMORY) {
            mainResource = MainResource.NotEnoughMemory;
        } else {
            mainResource = MainResource.Memory;
        }
        return mainResource;
    }

    void refresh() {
        check();
    }

    /** Marks the heap exhausted (after an OutOfMemoryError) until the next check. */
    void setOutOfMemory() {
        mainResource = MainResource.OutOfMemory;
    }

    MainResource getMainResource() {
        return mainResource;
    }

    boolean hasEnoughMemory() {
        check();
        return mainResource == MainResource.Memory;
    }

    boolean isAvailable() {
        return mainResource != MainResource.OutOfMemory && mainResource != MainResource.NotEnoughResources;
    }

    boolean isResourceAvailable() {
        check();
        return isAvailable();
    }

    void releaseMemory() {
        System.gc();
        check();
    }
}
