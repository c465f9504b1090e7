package com.samsung.dct.sta.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * Utility for doing setup tasks on the device.
 */
public class SetupUtils {
    private static final String LOG_TAG = "SetupUtils";

    private static final String SETUP_CONFIG_FILE = "setup_config.json";

    private static final String DOWNLOAD_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + File.separator;

    private static final String SETUP_CONFIG = DOWNLOAD_FOLDER + SETUP_CONFIG_FILE;

    /**
     * Constructor for class
     * @param appContext the application context
     */
    public SetupUtils(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Prepare for setup. This can be searching for files to perform defined
     * actions
     */
    public void prepareForInstallation() {
        new AsyncSetupInstaller().execute();
    }

    /**
     * Class to perform asynch install
     */
    class AsyncSetupInstaller extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            File f = new File(SETUP_CONFIG);

            if (f.exists()) {

                try {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    String buffer = FileUtils.readFile(SETUP_CONFIG);

                    if (buffer != null) {
                        SetupConfig sConfig = gson.fromJson(buffer, SetupConfig.class);
                        if (sConfig == null) {
                            return null;
                        }
                        if (sConfig.filesToRename == null) {
                            return null;
                        }

                        for (RenameFiles rf : sConfig.filesToRename) {
                            try {
                                String from = rf.from;
                                String to = rf.to;
                                if (!from.contains(File.separator))
                                    from = DOWNLOAD_FOLDER + rf.from;
                                if (!to.contains(File.separator))
                                    to = DOWNLOAD_FOLDER + rf.to;
                                FileUtils.moveFile(from, to);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Exception: ", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception: ", e);
                }
            }
            return null;
        }
    }

    /**
     * Class to hold a file rename definition
     */
    public static class RenameFiles {
        String from;
        String to;

        public RenameFiles(String f, String t) {
            from = f;
            to = t;
        }
    }

    /**
     * Class for GSON to use for the setup config
     */
    private static class SetupConfig {
        RenameFiles[] filesToRename;
    }

    /**
     * Method to clear out the setup config file
     * @param appContext the application context
     */
    public static void clearData(Context appContext) {
        File f = new File(appContext.getFilesDir() + File.separator + SETUP_CONFIG_FILE);
        f.delete();
    }

    /**
     * Method to define a set of files to rename. The @RenameFiles structure
     * will define the from and to file names
     * @param appContext the application context
     * @param filesToRename the set of files to rename
     * @return the setup config file name
     */
    public static String buildData(Context appContext, RenameFiles... filesToRename) {
        File f = new File(appContext.getFilesDir() + File.separator + SETUP_CONFIG_FILE);
        // delete and write the data again
        f.delete();

        SetupConfig sc = new SetupConfig();
        sc.filesToRename = filesToRename;

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String data = gson.toJson(sc);
        FileUtils.writeFile(f.getAbsolutePath(), data);
        f.setReadable(true, false);
        return f.getAbsolutePath();
    }

    private final Context mAppContext;
}
