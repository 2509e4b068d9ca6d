/*
 * Finds categories for a list of package names on its own thread and reports them through
 * OnSortedListener as a map from category to package names. A boolean resource picks either
 * LocalSorter, which searches a bundled package list, or an AsyncRequest for "getbundles" that is
 * given the names as JSON. Both paths hand a reply of the form {"apps":[{"category":...}, ...]} to
 * parseReply, and any failure reaches the listener as null. The work begins with start(), which
 * runs run() on the new thread.
 */
package com.talbevio.airlauncher.categories;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.system.AsyncRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategorySorter extends Thread {

    public static final String TAG = "CategorySorter";

    private Context mContext;
    /**
     * Request order matters: parseReply pairs the i-th reply entry with the i-th name here.
     */
    private ArrayList<String> packageNames;
    private OnSortedListener mListener;

    public CategorySorter(Context context, ArrayList<String> packageNames, OnSortedListener listener) {
        this.packageNames = packageNames;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public void run() {
        if (mContext.getResources().getBoolean(R.bool.use_local_sorting)) {
            new LocalSorter(mContext, new AsyncRequest.OnRequestCompleteListener() {
                @Override
                public void onRequestComplete(boolean isSuccess, String reply) {
                    if (isSuccess) {
                        parseReply(reply);
                    } else {
                        if (mListener != null) {
                            mListener.onSorted(null);
                        }
                    }
                }
            }, packageNames).execute();


        } else {
            String requestString = "";
            try {
                // Builds the body {"packages":["a","b"]} for packages [a, b].
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (String packageName : packageNames) {
                    jsonArray.put(packageName);
                }
                jsonObject.put("packages", jsonArray);
                requestString = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            new AsyncRequest(new AsyncRequest.OnRequestCompleteListener() {
                @Override
                public void onRequestComplete(boolean isSuccess, String reply) {
                    if (isSuccess) {
                        parseReply(reply);
                    } else {
                        if (mListener != null) {
                            mListener.onSorted(null);
                        }
                    }
                }
            }, "getbundles", requestString).execute();
        }
    }

    /**
     * The i-th element of "apps" belongs to the i-th requested package. Extra entries on either
     * side are ignored. For example, packages [p1, p2] with apps [{"category":"games"}] give
     * {GAMES:[p1]}. A null element leaves its package out, and any parse error reports null.
     */
    private void parseReply(String reply) {
        HashMap<AppCategory, ArrayList<String>> sortedApps = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(reply);
            JSONArray jsonArray = jsonObject.getJSONArray("apps");

            for (int i = 0; i < Math.min(jsonArray.length(), packageNames.size()); i++) {
                if (jsonArray.isNull(i)) continue;
                JSONObject jsonElement = jsonArray.getJSONObject(i);
                String packageName = packageNames.get(i);
                // A missing "category" key throws here, so one bad entry discards the whole reply
                // and null is reported.
                String categoryFromService = jsonElement.getString("category");
                AppCategory category = CategoryLibrary.getCategory(categoryFromService);
                Log.d(TAG, packageName + " " + category.getId());

                // Lists exist only for categories that occur, so the map has no key for the
                // others; CategoryLibrary's setAppCategory ignores those null lists.
                if (sortedApps.get(category) == null) {
                    sortedApps.put(category, new ArrayList<String>());
                }
                sortedApps.get(category).add(packageName);
            }

            if (mListener != null) {
                mListener.onSorted(sortedApps);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onSorted(null);
            }
        }
    }

    public interface OnSortedListener {
        void onSorted(HashMap<AppCategory, ArrayList<String>> sortedApps);
    }

    /**
     * Local lookup. It unpacks the first entry of the raw "apps" resource into the cache dir and
     * binary-searches it for each package. Unless unpacking fails, it reports success, with a reply
     * in the same JSON shape as the remote one.
     */
    class LocalSorter extends AsyncTask<Void, Void, Void> {

        private final String TAG = "LocalSorter";

        /**
         * Names to look up, in the order their results are added to the reply array.
         */
        private ArrayList<String> packagesToRequest;
        private Context context;
        private AsyncRequest.OnRequestCompleteListener listener;

        public LocalSorter(Context context, AsyncRequest.OnRequestCompleteListener listener, ArrayList<String> packagesToRequest) {
            this.context = context;
            this.listener = listener;
            this.packagesToRequest = packagesToRequest;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A 32 KiB buffer used only to copy the unpacked entry to the cache file.
            int buffSize = 32 * 1024;
            ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(context.getResources().getIdentifier("apps", "raw", context.getPackageName())));
            File file = new File(context.getCacheDir(), "packageBase");
            try {
                // Only the first zip entry is read; it becomes the package base file.
                zip.getNextEntry();
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[buffSize];
                int len;
                while ((len = zip.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                zip.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed unpack reports failure at once and skips every lookup.
                if (listener != null) listener.onRequestComplete(false, null);
                return null;
            }


            // From here the buffer is a 1 KiB window, and minIndex and maxIndex are byte offsets
            // bounding where the package's line can be.
            buffSize = 1024;
            byte[] buffer = new byte[buffSize];
            JSONArray array = new JSONArray();

            long start = getClockTime();
            Log.i(TAG, "started " + start);

            for (String packageName : packagesToRequest) {
                byte[] bytesName = packageName.getBytes();

                // Each package starts a fresh search over the whole file with its own
                // RandomAccessFile.
                int minIndex = 0;
                long length = file.length();
                int maxIndex = (int) length;

                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {

                    // Binary search through the unpacked package base, reading one buffer around the middle each step
                    while (true) {
                        // Centers the window on the range midpoint, clamped at the file start.
                        // Example: the range 0 to 100000 gives midpoint 50000 and seek 49488, so
                        // bytes 49488 to 50511 are read.
                        int seek = ((minIndex + maxIndex) / 2) - buffSize / 2;
                        if (seek < 0) {
                            seek = 0;
                        }
                        raf.seek(seek);
                        // Bytes past the end of the file read as 0, not as what an earlier read left.
                        Arrays.fill(buffer, (byte) 0);
                        raf.read(buffer);

                        // Once the range fits in one window, the window is searched directly
                        // instead of narrowing further.
                        if (maxIndex - minIndex <= buffSize + 1) {
                            String window = new String(buffer);
                            int from = 0;

                            while (true) {
                                int indexOf = window.indexOf(packageName, from);
                                // A hit counts only when one byte, the category, and then '\n'
                                // follow the name; otherwise it is the start of a longer name and
                                // the search resumes after it. Example: for com.a, the text
                                // com.ab1 is skipped, while com.a3 followed by '\n' matches with
                                // category '3'.
                                if (indexOf != -1 && indexOf + 1 + bytesName.length < buffSize && buffer[indexOf + 1 + bytesName.length] != '\n') {
                                    from = indexOf + 1 + bytesName.length;
                                } else {
                                    // The byte right after the name is the category code. A name
                                    // not found gets -1, which reads as "other".
                                    int category = indexOf == -1 ? -1 : buffer[indexOf + bytesName.length];
                                    array.put(new JSONObject().put("category", getCategoryById(category)));

                                    raf.close();
                                    break;
                                }
                            }
                            break;
                        }


                        // Skip to the start of the first complete line in the buffer
                        int position = 0;
                        // The seek lands mid-line, so the bytes up to the first '\n' are skipped
                        // and the comparison starts at a whole line.
                        while (position < buffSize) {
                            if (buffer[position++] == '\n') {
                                break;
                            }
                        }

                        int nameIndex = 0;
                        boolean nextStep = false;
                        // That line decides which part of the range to keep: its bytes are
                        // compared in order with packageName until they differ.
                        while (position + 1 < buffSize) {
                            // A name that has ended sorts before any longer one, so the line's
                            // category byte and the end of packageName both compare as -1.
                            int lineByte = buffer[position + 1] == '\n' ? -1 : buffer[position];
                            int nameByte = nameIndex < bytesName.length ? bytesName[nameIndex] : -1;

                            if (lineByte < nameByte) {
                                nextStep = true;
                                // The line sorts before the name, so the target lies later.
                                // minIndex moves up to seek - 512, one window below the midpoint,
                                // which leaves an overlap. Example: seek 49488 gives minIndex
                                // 48976.
                                if (seek - 512 > minIndex) {
                                    minIndex = seek - 512;
                                } else {
                                    minIndex = seek;
                                }
                                break;
                            }

                            if (lineByte > nameByte) {
                                nextStep = true;
                                // The line sorts after the name, so maxIndex drops to seek + 512,
                                // the midpoint itself; with seek 49488 that is 50000.
                                if (seek + 512 < maxIndex) {
                                    maxIndex = seek + 512;
                                } else {
                                    maxIndex = seek;
                                }
                                break;
                            }

                            // Both ended together, so this line is the name itself, and the window
                            // scan below then reads its category.
                            if (lineByte == -1) {
                                break;
                            }
                            nameIndex++;
                            position++;
                        }

                        // Reached when the line matched, or when the window ended while the bytes
                        // still agreed. Either way the window is scanned as in the small-range
                        // case, and a name not in it gets "other".
                        if (!nextStep) {
                            String window = new String(buffer);
                            int from = 0;

                            while (true) {
                                int indexOf = window.indexOf(packageName, from);
                                if (indexOf != -1 && indexOf + 1 + bytesName.length < buffSize && buffer[indexOf + 1 + bytesName.length] != '\n') {
                                    from = indexOf + 1 + bytesName.length;
                                } else {
                                    int category = indexOf == -1 ? -1 : buffer[indexOf + bytesName.length];
                                    array.put(new JSONObject().put("category", getCategoryById(category)));

                                    raf.close();
                                    break;
                                }
                            }
                            break;
                        }

                    }
                } catch (Exception e) {
                    // A failed lookup is logged, and a null entry keeps the later packages in place.
                    Log.i(TAG, "Error. Package=" + packageName + " Reason=" + e.getMessage());
                    e.printStackTrace();
                    array.put(JSONObject.NULL);
                }
            }

            // The unpacked copy is removed once all names are done, so each run unpacks it again.
            file.delete();

            Log.i(TAG, "ended " + (getClockTime() - start));

            String result = "";
            try {
                result = new JSONObject().put("apps", array).toString();
            } catch (Exception e) {

            }

            if (listener != null) {
                // Success is reported even when some lookups failed, since those are JSON null
                // entries. The call runs on the AsyncTask's background thread, so onSorted does
                // too.
                listener.onRequestComplete(true, result);
            }

            return null;
        }

        private long getClockTime() {
            return System.currentTimeMillis();
        }

        /**
         * Compares the category byte with the digit characters '1' to '4'; -1 from a missing name
         * and any other byte give "other". Example: '2' gives "games", which
         * CategoryLibrary.getCategory turns into GAMES.
         */
        private String getCategoryById(int id) {
            switch (id) {
                case '1':
                    return "social";
                case '2':
                    return "games";
                case '3':
                    return "media";
                case '4':
                    return "tools";
                default:
                    return "other";
            }
        }

    }
}
