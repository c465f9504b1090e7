package com.samsung.dct.sta.storage;

/**
 * Told of each table that RMXmlParser reads from the schema file.
 */
interface TableCallback {
    void onTableFound(Table table);
}
