/*
 * Holds mutable static settings: the report JSON schema, set to version 1, and a retail-mode flag
 * that starts as true.
 */
package com.samsung.dct.sta;

public class ConfigConstants {
    public static ReportSchema REPORT_JSON_SCHEMA = ReportSchema.getSchema(ReportSchema.VERSION.JSON_SCHEMA_V1);
    public static boolean AGENT_RETAIL_MODE = true;
};
