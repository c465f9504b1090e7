/*
 * Holds the log tag shared by the classes in this package that implement it.
 */
package com.samsung.sea.mi.kinesis;

interface Constants {
    public static final String LOG_TAG = "AWSKinesis";
}
