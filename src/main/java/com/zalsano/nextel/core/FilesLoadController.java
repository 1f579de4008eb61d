/*
 * Singleton download queue served by one background thread. scheduleFileLoadTask appends a task
 * unless one with the same file entity id is queued or running, then wakes the worker with notify
 * on the queue. The queue also serves as the lock for the worker's current-task field. The worker
 * takes tasks first in, first out, downloads each one to a temporary file in the destination
 * directory and copies it over the destination. It reports scheduled, started and completed events
 * through a Handler on the main looper, which passes them to weakly referenced delegates, so this
 * class never keeps a delegate alive.
 */
package com.zalsano.nextel.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.utils.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FilesLoadController {

    private static final String TAG  = "LoadPDF";

    private static final int MSG_TASK_SCHEDULED = 1;
    private static final int MSG_TASK_STARTED = 2;
    private static final int MSG_TASK_COMPLETED = 3;

    public static interface Delegate {
        void onTaskScheduled(int fileEntityId,  String fileEntityLink);
        void onTaskStarted(int fileEntityId,  String fileEntityLink);
        void onTaskCompleted(int fileEntityId, boolean wasLoaded,  String fileEntityLink);
    }

    public static class FileLoadTask {
        private int fileEntityId;
        private String fileEntityLink;
        private File localFile;

        /**
         * Messages carry copies made here, so the main-thread handler receives its own object for
         * each event.
         */
        public FileLoadTask(FileLoadTask from) {
            this.fileEntityId = from.fileEntityId;
            this.fileEntityLink = new String(from.fileEntityLink);
            this.localFile = new File(new String(from.localFile.getAbsolutePath()));
        }

        public FileLoadTask(int fileEntityId, String fileEntityLink, File localFile) {
            this.fileEntityId = fileEntityId;
            this.fileEntityLink = fileEntityLink;
            this.localFile = localFile;
        }

        public int getFileEntityId() {
            return fileEntityId;
        }

        public String getFileEntityLink() {
            return fileEntityLink;
        }

        public File getFileEntityLocalName() {
            return localFile;
        }
    }

    /**
     * Holds pending tasks and is the monitor for both the queue and mCurrentProcessingTask; the
     * worker waits on it.
     */
    private final LinkedList<FileLoadTask> mTasksQueue;
    private final WorkerThread mWorkerThread;
    private final UiNotifHandler mReportHandler;
    /**
     * Only touched on the main thread: register and unregister check the thread, and the handler
     * runs on the main looper, so no lock is used.
     */
    private List<WeakReference<Delegate>> mDelegateReferences;
    private static FilesLoadController instance;

    public static FilesLoadController getInstance() {
        if (instance == null) {
            synchronized (FilesLoadController.class) {
                if (instance == null)
                    instance = new FilesLoadController();
            }
        }
        return instance;
    }

    private FilesLoadController() {
        mDelegateReferences = new ArrayList<>();
        mTasksQueue = new LinkedList<>();
        mReportHandler = new UiNotifHandler(Looper.getMainLooper());
        mWorkerThread = new WorkerThread();
        mWorkerThread.start();
    }

    /**
     * Returns the queue size; for a duplicate this is the current size, unchanged. Example: with
     * two tasks queued and the new id already among them, it returns 2 and sends no message.
     */
    public int scheduleFileLoadTask(FileLoadTask task) {
        boolean taskInQueue = false;
        int queueSize = 0;

        synchronized (mTasksQueue) {
            queueSize = mTasksQueue.size();
            for (FileLoadTask t : mTasksQueue) {
                if (t.getFileEntityId() == task.getFileEntityId()) {
                    taskInQueue = true;
                    break;
                }
            }
        }

        if (!taskInQueue) {
            // Also treats the task currently being downloaded as a duplicate; the worker reports
            // -1 when idle.
            taskInQueue = mWorkerThread.getCurrentExecutedTaskId() == task.fileEntityId;
        }

        if (!taskInQueue) {
            synchronized (mTasksQueue) {
                Log.d(TAG, "Put new task in the queue. ID="+task.getFileEntityId());
                mTasksQueue.addLast(task);
                queueSize = mTasksQueue.size();
                // Wakes the worker if it is blocked in wait on the queue.
                mTasksQueue.notify();
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_SCHEDULED, new FileLoadTask(task)));
            }
        }

        return queueSize;
    }

    /**
     * True while the id is queued or being downloaded. The worker clears its current task before
     * posting the completed message, so this is false by the time delegates see onTaskCompleted.
     */
    public boolean isTaskInProgress(int fileEntityId) {
        synchronized (mTasksQueue) {
            for (FileLoadTask t : mTasksQueue) {
                if (t.getFileEntityId() == fileEntityId)
                    return true;
            }
        }

        return mWorkerThread.getCurrentExecutedTaskId() == fileEntityId;
    }

    public void registerDelegate(Delegate d) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }

        if (d != null) {
            WeakReference<FilesLoadController.Delegate> ref = new WeakReference<>(d);
            mDelegateReferences.add(ref);
        }
    }

    public void unregisterDelegate(Delegate d) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }

        if (d != null) {
            Set<WeakReference<FilesLoadController.Delegate>> toRemove =
                    new HashSet<>(mDelegateReferences.size());
            // Also drops references whose delegate has been collected, so the list is pruned on
            // each unregister.
            for (WeakReference<FilesLoadController.Delegate> ref : mDelegateReferences) {
                Delegate del = ref.get();
                if (del != null && del == d) {
                    toRemove.add(ref);
                } else if (del == null) {
                    toRemove.add(ref);
                }
            }
            mDelegateReferences.removeAll(toRemove);
        }
    }

    private class UiNotifHandler extends Handler {

        public UiNotifHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Iterates over a copy so a delegate can unregister itself from inside a callback
            // without disturbing the loop.
            for (WeakReference<FilesLoadController.Delegate> ref : new ArrayList<>(mDelegateReferences)) {
                FilesLoadController.Delegate listener = ref.get();
                if (listener != null) {
                    FileLoadTask task = (FileLoadTask)msg.obj;
                    switch (msg.what) {
                        case MSG_TASK_SCHEDULED:
                            Log.d(TAG, "UI Handler - MSG_TASK_SCHEDULED");
                            listener.onTaskScheduled(task.getFileEntityId(), task.getFileEntityLink());
                            break;
                        case MSG_TASK_STARTED:
                            Log.d(TAG, "UI Handler - MSG_TASK_STARTED");
                            listener.onTaskStarted(task.getFileEntityId(), task.getFileEntityLink());
                            break;
                        case MSG_TASK_COMPLETED:
                            Log.d(TAG, "UI Handler - MSG_TASK_COMPLETED");
                            // arg1 is 1 when the worker finished the download and copy without an
                            // exception, and 0 otherwise.
                            listener.onTaskCompleted(task.getFileEntityId(), msg.arg1 > 0,
                                    task.getFileEntityLink());
                            break;
                    }
                }
            }
        }
    }

    private class WorkerThread extends Thread {

        /**
         * Set in the same synchronized block that removes the task from the queue, so a scheduled
         * task is always seen as either queued or current.
         */
        private FileLoadTask mCurrentProcessingTask;

        public int getCurrentExecutedTaskId() {
            synchronized (mTasksQueue) {
                return mCurrentProcessingTask != null ? mCurrentProcessingTask.getFileEntityId() : -1;
            }
        }

        @Override
        public void run() {
            Log.e(TAG, "Worker thread started!!!");
            while (true) {
                FileLoadTask currTask;

                boolean loaded = false;

                // Wait for Task
                synchronized (mTasksQueue) {
                    Log.w(TAG, "Worker thread: start waiting for a task...");
                    // The loop re-checks after each wake-up. An interrupt is only logged, so the
                    // thread keeps waiting and never leaves run.
                    while (mTasksQueue.isEmpty()) {
                        try {
                            mTasksQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    currTask = mTasksQueue.removeFirst();
                    Log.w(TAG, "Worker thread: got new task. ID=" + currTask.getFileEntityId() +
                            ",  file - " + currTask.getFileEntityLink());
                    mCurrentProcessingTask = currTask;
                }

                // Process task
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_STARTED,
                        new FileLoadTask(currTask)));

                try {
                    loadFile(currTask.getFileEntityLink(), currTask.getFileEntityLocalName());
                    // Reached only if loadFile returns normally; any exception marks the task as
                    // failed and the worker moves on to the next task.
                    loaded = true;
                } catch (Exception e) {
                    Log.e(TAG, "Worker thread: Error loading file - " + e.getMessage());
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (mTasksQueue) {
                    mCurrentProcessingTask = null;
                }

                // Report task done
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_COMPLETED,
                        loaded ? 1 : 0, 0,new FileLoadTask(currTask)));
            }
        }
    }

    private static void loadFile(String link, File fDest) throws IOException {
        long start = System.currentTimeMillis();
        File fTemp;
        do {
            // Picks a random name in the destination directory and retries until it names a file
            // that does not exist yet.
            fTemp = new File(fDest.getParent(), UUID.randomUUID().toString());
            Log.d(TAG, "Worker thread: Tmp file name - " + fTemp.getAbsolutePath());
        } while (fTemp.exists());

        HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("Accept", "*/*");
        httpHeaders.put("Content-Type", "application/pdf");

        NetworkRequest request = new NetworkRequest(link, null, NetworkRequest.Method.GET, httpHeaders);

        Log.d(TAG, "Worker thread: Do load request!");
        try {
            Network.downloadFile(fTemp, request);

            Log.d(TAG, "Worker thread: Copy loaded file to destination - " + fDest.getAbsolutePath());
            FilesUtils.copyFile(fTemp, fDest, Long.MAX_VALUE);
        } finally {
            // The temporary file is removed whether the download or the copy fails.
            fTemp.delete();
        }

        long time = System.currentTimeMillis() - start;
        // Successful loads take at least 4000 ms in total. For example, a load that finished in
        // 1500 ms sleeps for another 2500 ms. A failed load throws before this point and is not
        // delayed.
        if (time < 4000) {
            // Do some artificial loading delay....
            try {
                Thread.sleep(4000 - time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Worker thread: Done loading file.");
    }
}
