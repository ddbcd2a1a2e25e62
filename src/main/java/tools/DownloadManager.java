/*
 * Downloads one frame file from the content server to external storage while a progress dialog
 * shows how far it has got. DownloadFrame builds a DownloadFile task, keeps it in the shared
 * singleton and runs it. dismissDialog drops the dialog while the task keeps running, and
 * restoreDialog later gives that same task a new Context, a fresh dialog and a new callback. On
 * success the task reports the elapsed time to analytics and passes the frame to the callback; on
 * failure it shows a network-error toast. Only one task is tracked, and starting another replaces
 * the reference.
 */
package tools;

import DataHelpers.ContentHelper;

import SerializableCore.frameInfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import interfaces.IFrameDownloadCallBack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import tortevan.es2.R;

public class DownloadManager{
    private Context contex;
    /**
     * The task in progress, or null once a non-null callback has been told of a finished download.
     */
    private DownloadFile downloader = null;

    private static class SingletonHolder {
        private static final DownloadManager instance = new DownloadManager();
    }

    private DownloadManager(){

    }

    public static DownloadManager getInstance(Context cont){
        SingletonHolder.instance.setContext(cont);
        return SingletonHolder.instance;
    }

    /**
     * Returns null until a Context has been set, so callers of this form must handle null.
     */
    public static DownloadManager getInstance(){
        return SingletonHolder.instance.contex != null ? SingletonHolder.instance : null;
    }

    public void setContext(Context cont) {
        contex = cont;
    }

    public void DownloadFrame(frameInfo info, final IFrameDownloadCallBack cb){
        // The wrapper forgets the task after handing the frame on, so a later restoreDialog does
        // nothing for it; with a null cb the reference stays.
        downloader = new DownloadFile(contex, info, new IFrameDownloadCallBack() {
            @Override
            public void onDownload(frameInfo inf) {
                if(cb != null) {
                    cb.onDownload(inf);
                    downloader = null;
                }
            }
        });

        downloader.execute("");
    }

    /**
     * Only closes the dialog; the download goes on in the background.
     */
    public void dismissDialog(){
        if(downloader != null)
            downloader.hideDialog();
    }

    public void restoreDialog(Context cont, final IFrameDownloadCallBack cb){
        contex = cont;
        // With no task stored, the new Context is kept but no dialog or callback is set.
        if(downloader != null) {
            downloader.recreateDialog(contex);
            downloader.setCallBack(new IFrameDownloadCallBack() {
                @Override
                public void onDownload(frameInfo inf) {
                    if(cb != null) {
                        cb.onDownload(inf);
                        downloader = null;
                    }
                }
            });
        }
    }

    /**
     * doInBackground copies the bytes on a worker thread, while onPreExecute, onProgressUpdate and
     * onPostExecute drive the dialog on the UI thread.
     */
    public class DownloadFile extends AsyncTask<String, Integer, Boolean> {
        private Context context;
        private ProgressDialog mDownloadProgressDialog;
        private IFrameDownloadCallBack callBack;
        private frameInfo frame;
        /**
         * Volatile because the dialog's cancel listener clears it on the UI thread while the copy
         * loop reads it on the worker thread.
         */
        private volatile boolean running = true;
        /**
         * Taken at construction; onPostExecute sends the time from here to completion as an
         * analytics timing in milliseconds.
         */
        private long startTime;

        public boolean isOnline() {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // True only when there is an active network that is both available and connected.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                return true;
            }
            return false;
        }

        public void setCallBack(IFrameDownloadCallBack cb){
            this.callBack = cb;
        }

        public void recreateDialog(Context cnt){
            this.context = cnt;
            // After completion or cancel running is false, so no new dialog appears for a task
            // that is already over.
            if(running) {

                mDownloadProgressDialog = new ProgressDialog(cnt);
                mDownloadProgressDialog.setMessage(cnt.getString(R.string.downloading));
                mDownloadProgressDialog.setIndeterminate(false);
                mDownloadProgressDialog.setMax(100);
                mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadProgressDialog.setCancelable(true);
                mDownloadProgressDialog.setCanceledOnTouchOutside(false);

                // Cancelling from the dialog interrupts the task and stops the copy loop at its
                // next check.
                mDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                        running = false;
                    }
                });

                mDownloadProgressDialog.show();
            }
        }

        public void hideDialog(){
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so the callback is never
         * told of a cancelled download.
         */
        @Override
        protected void onCancelled() {
            running = false;
            if(mDownloadProgressDialog != null){
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }
        }

        public DownloadFile(Context cont, frameInfo info, IFrameDownloadCallBack cb){
            this.context = cont;
            callBack = cb;
            frame = info;
            startTime = System.currentTimeMillis();
            // The URL is the server base, the frame type number and the file name; for frameType 3
            // and name a.png it ends in 3/a.png.
            path = ContentHelper.getInstance(cont).getServer() + String.valueOf(info.frameType)  + File.separator + info.name;

            mDownloadProgressDialog = new ProgressDialog(context);
            mDownloadProgressDialog.setMessage(context.getString(R.string.downloading));
            mDownloadProgressDialog.setIndeterminate(false);
            mDownloadProgressDialog.setMax(100);
            mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadProgressDialog.setCancelable(true);
            mDownloadProgressDialog.setCanceledOnTouchOutside(false);

            mDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    running = false;
                }
            });
        }

        private String path = null;
        /**
         * Streams the file into a per-frame-type folder under external storage and returns true
         * only if the copy ran to the end without being cancelled.
         */
        private boolean TryDownload() throws Exception
        {
            URL url = new URL(path);
            URLConnection conexion = url.openConnection();
            conexion.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conexion.getContentLength();

            // downlod the file
            InputStream input = new BufferedInputStream(url.openStream());
            try {
                File path = new File(Environment.getExternalStorageDirectory()
                        + File.separator + context.getString(R.string.folder_name)
                        + File.separator + "Downloads"
                        + File.separator + String.valueOf(frame.frameType)
                        + File.separator);
                path.mkdirs();

                // An empty .nomedia file tells the Android media scanner to skip this folder.
                File nomedia = new File(path, ".nomedia");
                if (!nomedia.exists())
                    nomedia.createNewFile();

                File file = new File(path, frame.name);

                OutputStream output = new FileOutputStream(file);
                try {
                    byte data[] = new byte[1024];

                    long total = 0;

                    int count;
                    // Stops early once running turns false; progress is published before each
                    // chunk is written, as cumulative bytes and total length.
                    while ((count = input.read(data)) != -1 && running) {
                        total += count;
                        // publishing the progress....
                        publishProgress((int)total, lenghtOfFile);
                        output.write(data, 0, count);
                    }

                    output.flush();
                } finally {
                    output.close();
                }
                // A cancelled copy leaves a partial file, which is deleted here so it cannot be
                // taken for a complete download.
                if(!running)
                    if(file.exists())
                        file.delete();
            } finally {
                input.close();
            }
            return running;
        }

        @Override
        protected Boolean doInBackground(String... url) {
            // Fails fast with no connection; any exception during the copy also yields false.
            if(!isOnline())
                return false;

            try {
                return TryDownload();
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            if(mDownloadProgressDialog != null) {
                mDownloadProgressDialog.show();
                mDownloadProgressDialog.setProgress(0);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
            // Null while the dialog is hidden, so progress is skipped until restoreDialog builds a
            // new one.
            if(mDownloadProgressDialog != null) {
                // Values are shown in kilobytes: for a 2,048,000-byte file max is 2000, and after
                // 512,000 bytes progress is 500. If the server gives no length, getContentLength
                // returns -1 and max becomes 0.
                mDownloadProgressDialog.setMax((int) (args[1] / 1024f));
                mDownloadProgressDialog.setProgress((int) (args[0] / 1024f));
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Finished: restoreDialog must not show a progress dialog for it again.
            running = false;
            if (mDownloadProgressDialog != null){
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }

            // res is false when offline, on any exception, or when the copy loop was stopped.
            if(res) {
                Tracker t = GAnalyticsHelper.getInstance(context).getTracker();
                t.send(new HitBuilders.TimingBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_event_category_frame_engine))
                        .setValue(System.currentTimeMillis() - startTime)
                        .setVariable(context.getResources().getString(R.string.ga_event_var_download_time))
                        .setLabel(context.getResources().getString(R.string.ga_event_label_download_time))
                        .build());

                // callBack may be the wrapper set by restoreDialog rather than the one given at
                // construction.
                if(callBack != null)
                    callBack.onDownload(frame);
            }
            else{
                Toast.makeText(context,
                        contex.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
