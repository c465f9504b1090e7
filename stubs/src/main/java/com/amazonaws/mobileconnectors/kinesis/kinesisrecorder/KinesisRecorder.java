// Stand-in for the AWS Mobile SDK's Kinesis recorder (aws-android-sdk-kinesis, not served on Maven
// Central at the core's version). Records are kept as files in the recorder's folder, one folder
// per stream; submitAllRecords hands each pending record on by moving it into "submitted/<stream>".
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KinesisRecorder {

    private static final String PENDING_DIR = "pending";
    private static final String SUBMITTED_DIR = "submitted";

    private final File mDirectory;
    private final Regions mRegion;
    private final AWSCredentialsProvider mCredentialsProvider;
    private long mSequence = System.currentTimeMillis();

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        if (directory == null || region == null || credentialsProvider == null) {
            throw new IllegalArgumentException("directory, region and credentials provider are required");
        }
        mDirectory = directory;
        mRegion = region;
        mCredentialsProvider = credentialsProvider;
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        File dir = new File(new File(mDirectory, PENDING_DIR), streamName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RuntimeException("Cannot create " + dir);
        }
        File record = new File(dir, String.format("%020d.rec", mSequence++));
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException("Cannot save record", e);
        }
    }

    public synchronized void submitAllRecords() {
        // The credentials are asked for as the real recorder does before each submission.
        if (mCredentialsProvider.getCredentials() == null || mRegion.getName() == null) {
            throw new RuntimeException("No credentials");
        }
        File[] streams = new File(mDirectory, PENDING_DIR).listFiles();
        if (streams == null) {
            return;
        }
        for (File stream : streams) {
            File target = new File(new File(mDirectory, SUBMITTED_DIR), stream.getName());
            target.mkdirs();
            File[] records = stream.listFiles();
            if (records == null) {
                continue;
            }
            for (File record : records) {
                if (!record.renameTo(new File(target, record.getName()))) {
                    throw new RuntimeException("Cannot submit " + record);
                }
            }
        }
    }
}
